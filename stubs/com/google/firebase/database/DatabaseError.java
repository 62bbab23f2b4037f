/*
 * Stand-in for the Firebase Realtime Database's DatabaseError. The in-process tree never cancels
 * a read, so none is made.
 */
package com.google.firebase.database;

public class DatabaseError {
}
