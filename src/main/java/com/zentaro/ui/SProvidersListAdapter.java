/*
 * Binds ServiceProvider items into rows that show an image, a name, a distance, a badge with the
 * number of opportunities and a price flag. The adapter is created without items, so they are
 * added later through the ArrayAdapter methods. Views are looked up once per inflated row and kept
 * in a ViewHolder in the row's tag. Everything that depends on the item is set again on each
 * getView call because rows are recycled.
 */
package com.zentaro.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaro.datamodel.ServiceProvider;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;

public class SProvidersListAdapter extends ArrayAdapter<ServiceProvider> {

    Activity activity;
    int layoutResource;

    int aspectRatioHeight;
    int aspectRatioWidth;

    public static class ViewHolder {
        public RuledSizeImageView imageView;
        public TextView textView;
        public TextView tvDistanceView;
        public TextView tvBadgeText;
        public ImageView ivBadgeLabel;
        public FrameLayout flRedFlagView;
        public ImageView ivRedFlagView;
        public TextView tvRedFlagView;

    }

    /**
     * The width and height ratio are handed to each row's RuledSizeImageView when that row is
     * first inflated.
     */
    public SProvidersListAdapter(Activity act, int resource, int aspectRatioWidth, int aspectRatioHeight) {
        super(act, resource);

        activity = act;
        layoutResource = resource;

        this.aspectRatioHeight = aspectRatioHeight;
        this.aspectRatioWidth  = aspectRatioWidth;

    }

    @Override
    public  View getView(int pos, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        ServiceProvider user = (ServiceProvider) getItem(pos);

        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.service_provider, null);

            // Checked only when a row is inflated. An "SPcellType" integer resource of 1 hides the
            // title frame on every row.
            if(ResourceHelper.singleton().getIntResource("SPcellType") == 1)
            	convertView.findViewById(R.id.flTitle).setVisibility(View.GONE);
            
            holder.textView = (TextView) convertView.findViewById(R.id.sp_title);

            // The aspect ratio and the badge label image are applied only here, since they are the
            // same for every item.
            holder.imageView = (RuledSizeImageView) convertView
                    .findViewById(R.id.sp_image);

            holder.imageView.setAspectRatio(aspectRatioWidth, aspectRatioHeight);

            holder.tvDistanceView = (TextView) convertView
                    .findViewById(R.id.sp_distance);

            holder.tvBadgeText = (TextView) convertView
                    .findViewById(R.id.sp_image_badge_text);

            holder.ivBadgeLabel = (ImageView) convertView
                    .findViewById(R.id.ivLabel);

            ImageLoader.loadResourceImage("label", holder.ivBadgeLabel);

            holder.flRedFlagView  =   (FrameLayout) convertView.findViewById(R.id.op_deal_red_flag);
            holder.tvRedFlagView  =   (TextView) convertView.findViewById(R.id.op_deal_red_flag_text);
            holder.ivRedFlagView  =   (ImageView) convertView.findViewById(R.id.op_deal_red_flag_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        } // if

        ImageLoader.loadImage(user.getImage(), holder.imageView, R.drawable.place_holder);

        // Show the image title
        holder.textView.setText(user.getServiceName());

        // Show the image subtitle
        holder.tvDistanceView.setText( user.getDistanceFromUser() );

        // A count above zero shows the label and the number. Otherwise the label becomes INVISIBLE
        // and keeps its space, while the text is removed with GONE. Both branches set visibility
        // so a recycled row never shows a previous provider's badge.
        if(user.getNumOpportunities() > 0) {
            holder.ivBadgeLabel.setVisibility(View.VISIBLE);
            holder.tvBadgeText.setVisibility(View.VISIBLE);
            holder.tvBadgeText.setText(String.valueOf(user.getNumOpportunities()));
        }
        else {
            holder.ivBadgeLabel.setVisibility(View.INVISIBLE);
            holder.tvBadgeText.setVisibility(View.GONE);
        }

        // The flag frame appears only for a positive minimum price and shows the green flag image
        // with the price label text; otherwise it is hidden with GONE.
        if(user.getMinPrice() > 0) {
            // show the price flag
            holder.flRedFlagView.setVisibility(View.VISIBLE);
        	holder.ivRedFlagView.setImageResource(R.drawable.green_flag);
            holder.tvRedFlagView.setText(""+ user.getMinPriceTextLabel());
        }
        else
            holder.flRedFlagView.setVisibility(View.GONE);

        return convertView;
    }
}
