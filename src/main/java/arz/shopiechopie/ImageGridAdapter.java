/*
 * Binds a list of GridItem objects to cells inflated from the given layout resource. It reuses
 * recycled cell views through a ViewHolder stored in the view's tag, and sizes each image as a
 * square taken from the item's width.
 */
package arz.shopiechopie;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ImageGridAdapter extends ArrayAdapter {
    private int layoutId;
    private Context context;
    private ArrayList<GridItem> items=new ArrayList<>();


    static class ViewHolder {
        TextView textView;
        ImageView imageView;
    }

    /**
     * The items in data are read back as GridItem in getView, so any other element type fails
     * there with a ClassCastException.
     */
    public ImageGridAdapter(Context context, int layoutResourceId,ArrayList data) {
        super(context, layoutResourceId,data);
        this.layoutId = layoutResourceId;
        this.context = context;
        this.items = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {

            // The context passed to the constructor must be an Activity, or this cast throws.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutId, parent, false);

            holder = new ViewHolder();
            holder.textView = convertView.findViewById(R.id.text);
            holder.imageView = convertView.findViewById(R.id.image);


            // Keeping the holder in the tag lets recycled views skip the findViewById lookups.
            convertView.setTag(holder);
        }

        else {
            holder = (ViewHolder) convertView.getTag();
        }


        GridItem item = items.get(position);

        // Δείχνει το εικονίδιο πάνω από κάθε στοιχέιο του ListView όπως αυτό έχει οριστεί στα items και το κείμενο
        // αντιστοιχίζει τις ιδιότητες του εικονιδίίου και του κείμενου με τα Views

        ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
        // With img_layout2 the square is halved, so a width of 300 gives a 150 by 150 image; any
        // other layout gives 300 by 300.
        if(layoutId==R.layout.img_layout2) {
            params.width = item.getWidth()/2;
            params.height = item.getWidth()/2;
        }else{
            params.width = item.getWidth();
            params.height = item.getWidth();

        }
        // The size is set again for every position because a recycled view keeps the size of the
        // item it showed before.
        holder.imageView.setLayoutParams(params);
        holder.textView.setText(item.getTitle());
        holder.imageView.setImageBitmap(item.getBitmap());
        return convertView;
    }

}
