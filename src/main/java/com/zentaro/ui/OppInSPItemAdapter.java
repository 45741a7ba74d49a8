/*
 * Binds Opportunity items into opportunity rows, reusing a ViewHolder stored as the row's tag. An
 * item with id -1 is a placeholder: it gets a bare empty layout when no tagged view can be reused,
 * or the reused row is hidden with GONE. Real items take one of three looks by type: deal and
 * reservation rows show the flag area and hide the dates, and any other type shows the date
 * interval instead.
 */
package com.zentaro.ui;

import android.app.Activity;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentaro.datamodel.ItemInterface;
import com.zentaro.datamodel.Opportunity;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * List adapter showing opportunity items.
 ***/
public class OppInSPItemAdapter extends ArrayAdapter<ItemInterface> {
    Activity activity;

    /**
     * Views looked up once at inflation, so rebinding a recycled row skips findViewById.
     */
    public static class ViewHolder {
        TextView title;

        TextView seen;

        TextView likes;

        View redFlagView;
        ImageView redFlagImage;
        TextView redFlagText;
        TextView redFlagInitialPrice;
        TextView redFlagDiscount;

        View dateTimeView;
        TextView validDates;

        ImageView image;
    }

    int itemResId;

    int imageWidth;

    int imageHeight;

    /**
     * Captured once when the adapter is created, so every row's interval is formatted against that
     * same moment rather than the bind time.
     */
    Date date = Calendar.getInstance().getTime();

    /**
     * Localized text read once from the "tilKey" resource and passed to the interval formatter.
     */
    String tilText = ResourceHelper.singleton().optI18nString("tilKey");

    public OppInSPItemAdapter(Activity activity, int itemResId, int imageWidth, int imageHeight) {
        super(activity, itemResId);
        this.activity = activity;
        this.itemResId = itemResId;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View v = convertView;

        // Items must be Opportunity instances; anything else fails this cast.
        final Opportunity opportunity = (Opportunity) this.getItem(position);

        // A view without a tag is the empty placeholder layout, so it is never reused as a full
        // row.
        if (v == null || v.getTag() == null) {

            LayoutInflater inflater = activity.getLayoutInflater();

            if (opportunity.getId() == -1) {
                // Returned untagged, so when this view is recycled for a real item a full row is
                // inflated instead.
                v = inflater.inflate(R.layout.empty, null);
                return v;
            }

            holder = new ViewHolder();
            v = inflater.inflate(R.layout.opportunity, null);

            holder.title = (TextView) v.findViewById(R.id.op_title);
            holder.seen = (TextView) v.findViewById(R.id.op_seen);
            holder.likes = (TextView) v.findViewById(R.id.op_likes);

            holder.redFlagView = v.findViewById(R.id.op_deal_red_flag);
            holder.redFlagImage = (ImageView) v.findViewById(R.id.op_deal_red_flag_image);
            holder.redFlagText = (TextView) v.findViewById(R.id.op_deal_red_flag_text);
            holder.redFlagInitialPrice = (TextView) v.findViewById(R.id.op_deal_red_flag_initial_price);
            // Strike-through is set once per inflated row and stays for every item bound to it.
            holder.redFlagInitialPrice.setPaintFlags(holder.redFlagInitialPrice.getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            holder.redFlagDiscount = (TextView) v.findViewById(R.id.op_deal_red_flag_discount);

            holder.dateTimeView = v.findViewById(R.id.flDateTime);
            holder.validDates = (TextView) v.findViewById(R.id.tvValidDates);

            holder.image = (ImageView) v.findViewById(R.id.op_image);
            // Fixed pixel size from the constructor, applied once per inflated row.
            holder.image.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        if (opportunity.getId() == -1) {
            // Reached only when a tagged row is recycled for a placeholder; it is hidden here, and
            // the visible branch restores it on a later bind.
            v.setVisibility(View.GONE);
        } else {

            v.setVisibility(View.VISIBLE);
            holder.title.setText(opportunity.getName());
            holder.seen.setText(String.valueOf(opportunity.getNumSeen()));
            holder.likes.setText(String.valueOf(opportunity.getNumLike()));

            if ("deal".equals(opportunity.getType())) {
                holder.dateTimeView.setVisibility(View.GONE);
                // Reloaded on each deal bind, because a reservation bound earlier to this recycled
                // row may have swapped in the green flag.
                ImageLoader.loadResourceImage("dealLblImage", holder.redFlagImage);
                holder.redFlagView.setVisibility(View.VISIBLE);
                holder.redFlagText.setText(opportunity.getTextLabel());
                // A zero initial price hides both the struck price and the discount.
                if (opportunity.getInitialPrice() != 0) {
                    holder.redFlagInitialPrice.setVisibility(View.VISIBLE);
                    holder.redFlagInitialPrice.setText(opportunity.getInitialPriceTextLabel());
                    holder.redFlagDiscount.setVisibility(View.VISIBLE);
                    holder.redFlagDiscount.setText(opportunity.getDiscountTextLabel());
                } else {
                    holder.redFlagInitialPrice.setVisibility(View.GONE);
                    holder.redFlagDiscount.setVisibility(View.GONE);
                }

            } else if ("reservation".equals(opportunity.getType())) {
                View flView = v.findViewById(R.id.op_deal_red_flag);
                flView.setVisibility(View.VISIBLE);
                // Reservations swap the flag image for the green flag and hide the price views.
                holder.redFlagImage.setImageResource(R.drawable.green_flag);
                holder.redFlagInitialPrice.setVisibility(View.GONE);
                holder.redFlagDiscount.setVisibility(View.GONE);
                holder.redFlagText.setText(opportunity.getTextLabel());

                holder.dateTimeView.setVisibility(View.GONE);
            } else {
                holder.redFlagView.setVisibility(View.GONE);
                // Only this branch refreshes the dates text; deal and reservation rows hide its
                // container.
                holder.validDates.setText(DateUtils.formatIntervalCheckStart(opportunity.getStartDate(),
                        opportunity.getEndDate(), date, tilText));
                holder.dateTimeView.setVisibility(View.VISIBLE);
            }

            ImageLoader.loadImage(opportunity.getImage(), holder.image, null, activity);
        }
        return v;
    }
}
