/*
 * Binds a list of Opportunity objects into opportunity rows, caching each row's views in an
 * OppViewHolder tag. setFragmentActivity supplies the inflater, and setFolderViewType must be
 * called before the first row is built, because inflation reads it to pick the distance line or
 * the likes and seen counts. setOpportunities swaps the data and notifies the list. Each bind
 * fills image, title and counts, picks the title background by line count, and shows either the
 * flag area or the date area.
 */
package com.zentaro.ui;

import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentaro.datamodel.Opportunity;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OpportunitiesListAdapter extends BaseAdapter implements ListAdapter {

    /**
     * Incremented on every setOpportunities call.
     */
    int dataVersion = 0;

    private String folderViewType;
    private LayoutInflater mLayoutInflater;
    private List<Opportunity> opportunities;

    int imageHeight;

    int imageWidth;

    /**
     * Fixed when the adapter is created; every row's interval is formatted against this moment.
     */
    Date date = Calendar.getInstance().getTime();

    /**
     * Localized text from the "tilKey" resource, fetched once and passed to the interval
     * formatter.
     */
    String tilText = ResourceHelper.singleton().optI18nString("tilKey");
    private FragmentActivity fragmentActivity;

    public OpportunitiesListAdapter(FragmentActivity fragmentActivity, int imageWidth, int imageHeight) {
        this.imageHeight = imageHeight;
        this.imageWidth = imageWidth;
        // Also creates the inflater that getView depends on.
        setFragmentActivity(fragmentActivity);
    }

    @Override
    public int getCount() {
        // Before setOpportunities the list is null and reports zero rows; getItem and getItemId
        // read the list directly and need a valid index.
        return opportunities != null ? opportunities.size() : 0;
    }

    public String getFolderViewType() {
        return folderViewType;
    }

    @Override
    public Object getItem(int index) {
        return opportunities.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The opportunity's own id, not the position, identifies the row.
        return opportunities.get(index).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Opportunity opportunity = (Opportunity) getItem(position);
        OppViewHolder viewHolder;
        View opportunityView = convertView;
        // Only a view tagged with an OppViewHolder is reused; any other recycled view is replaced
        // by a fresh inflation.
        if (opportunityView == null || (!(opportunityView.getTag() instanceof OppViewHolder))) {
            LayoutInflater layoutInflater = mLayoutInflater;
            viewHolder = new OppViewHolder();
            opportunityView = layoutInflater.inflate(R.layout.opportunity, null);
            viewHolder.view = opportunityView;

            viewHolder.textLayout = (LayoutedFrameLayout) opportunityView.findViewById(R.id.op_title_layout);
            viewHolder.ivLineBg = (ImageView) opportunityView.findViewById(R.id.op_singleLine);
            viewHolder.textView = (LayoutedTextView) opportunityView.findViewById(R.id.op_title);
            // One listener per inflated row, bound to this holder, so the title background is set
            // again once the title has been laid out.
            viewHolder.textView.setOnLayoutListener(new TextLayoutListener(viewHolder));

            viewHolder.imageView = ((ImageView) opportunityView.findViewById(R.id.op_image));
            // Image size comes from the constructor and is set once per inflated row.
            viewHolder.imageView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(imageWidth, imageHeight));
            viewHolder.tvNumSeen = ((TextView) opportunityView.findViewById(R.id.op_seen));
            viewHolder.tvNumLike = ((TextView) opportunityView.findViewById(R.id.op_likes));

            viewHolder.flRedFlagView = opportunityView.findViewById(R.id.op_deal_red_flag);
            viewHolder.tvRedFlagView = ((TextView) opportunityView.findViewById(R.id.op_deal_red_flag_text));
            viewHolder.tvRedFlagViewInitialPrice = (TextView) opportunityView
                    .findViewById(R.id.op_deal_red_flag_initial_price);
            // Strike-through set at inflation stays for every item later bound to this row.
            viewHolder.tvRedFlagViewInitialPrice.setPaintFlags(viewHolder.tvRedFlagViewInitialPrice.getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            viewHolder.vRedFlagStrut = opportunityView.findViewById(R.id.strut);
            viewHolder.tvRedFlagViewDiscount = (TextView) opportunityView.findViewById(R.id.op_deal_red_flag_discount);
            viewHolder.ivRedFlagView = (ImageView) opportunityView.findViewById(R.id.op_deal_red_flag_image);
            // Loaded when the row is inflated and again on each deal bind.
            ImageLoader.loadResourceImage("dealLblImage", viewHolder.ivRedFlagView);

            viewHolder.tvValidDates = ((TextView) opportunityView.findViewById(R.id.tvValidDates));
            viewHolder.vDateTime = opportunityView.findViewById(R.id.flDateTime);
            viewHolder.tvDistance = (TextView) opportunityView.findViewById(R.id.sp_distance);

            // Read only at inflation, so changing folderViewType later affects only rows inflated
            // afterwards, and a null value throws here. Example: "2" shows llDistance and hides
            // llLikesSeen; any other value does the reverse.
            if (folderViewType.equals("2")) {
                opportunityView.findViewById(R.id.llDistance).setVisibility(View.VISIBLE);
                opportunityView.findViewById(R.id.llLikesSeen).setVisibility(View.GONE);
            } else {
                opportunityView.findViewById(R.id.llDistance).setVisibility(View.GONE);
                opportunityView.findViewById(R.id.llLikesSeen).setVisibility(View.VISIBLE);
            }

            opportunityView.setTag(viewHolder);
        } else {
            viewHolder = (OppViewHolder) opportunityView.getTag();
        }

        ImageLoader.loadImage(opportunity.getImage(), viewHolder.imageView);
        viewHolder.textView.setText(opportunity.getName());

        // find out the ui image bg
        viewHolder.ivLineBg.setImageResource(R.drawable.large_black_tab);
        // Example: a title wrapping to 3 lines selects black_tab_opport, one line selects
        // large_black_tab. TextLayoutListener runs the same test after the row's first layout.
        if (viewHolder.textView.getLineCount() < 2) {
            viewHolder.ivLineBg.setImageResource(R.drawable.large_black_tab);
        } else {
            viewHolder.ivLineBg.setImageResource(R.drawable.black_tab_opport);
        }
        viewHolder.tvNumSeen.setText(Integer.toString(opportunity.getNumSeen()));
        viewHolder.tvNumLike.setText(Integer.toString(opportunity.getNumLike()));
        // Distance text is set on every row, though it is visible only when folderViewType is "2".
        viewHolder.tvDistance.setText(opportunity.getDistanceFromUser());

        if ("deal".equals(opportunity.getType()) || "reservation".equals(opportunity.getType())) {

            // A new 0x0 params object per bind, centered horizontally, so a right-align rule from
            // an earlier bind does not carry over. Example: a deal with initial price 0 gets
            // centered plus right-aligned; a priced deal or a reservation gets centered only.
            RelativeLayout.LayoutParams strutParams = new RelativeLayout.LayoutParams(0, 0);
            strutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

            viewHolder.vDateTime.setVisibility(View.GONE);
            viewHolder.flRedFlagView.setVisibility(View.VISIBLE);
            viewHolder.tvRedFlagView.setText(opportunity.getTextLabel());
            viewHolder.tvRedFlagView.setText(opportunity.getTextLabel());
            if ("deal".equals(opportunity.getType())) {
                viewHolder.tvRedFlagView.setText(opportunity.getTextLabel());
                // Reloaded on every deal bind because a reservation bound earlier to this row may
                // have set the green flag.
                ImageLoader.loadResourceImage("dealLblImage", viewHolder.ivRedFlagView);
                if (opportunity.getInitialPrice() != 0) {
                    viewHolder.tvRedFlagViewInitialPrice.setVisibility(View.VISIBLE);
                    viewHolder.tvRedFlagViewInitialPrice.setText(opportunity.getInitialPriceTextLabel());
                    viewHolder.tvRedFlagViewDiscount.setVisibility(View.VISIBLE);
                    viewHolder.tvRedFlagViewDiscount.setText(opportunity.getDiscountTextLabel());
                } else {
                    viewHolder.tvRedFlagViewInitialPrice.setVisibility(View.GONE);
                    viewHolder.tvRedFlagViewDiscount.setVisibility(View.GONE);
                    strutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                }
                // Deal and reservation rows replace the strut's layout params.
                viewHolder.vRedFlagStrut.setLayoutParams(strutParams);

            } else if ("reservation".equals(opportunity.getType())) {
                viewHolder.ivRedFlagView.setImageResource(R.drawable.green_flag);
                viewHolder.tvRedFlagViewInitialPrice.setVisibility(View.GONE);
                viewHolder.tvRedFlagViewDiscount.setVisibility(View.GONE);
                viewHolder.vRedFlagStrut.setLayoutParams(strutParams);
            }

        } else {
            viewHolder.flRedFlagView.setVisibility(View.GONE);
            viewHolder.vDateTime.setVisibility(View.VISIBLE);
        }
        // Dates text is filled for every type, even when its container is hidden.
        viewHolder.tvValidDates.setText(DateUtils.formatIntervalCheckStart(opportunity.getStartDate(),
                opportunity.getEndDate(), date, tilText));

        return opportunityView;
    }

    public void setFolderViewType(String folderViewType) {
        this.folderViewType = folderViewType;
    }

    public void setFragmentActivity(FragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
        // Must run before getView, which inflates through this inflater; the constructor calls it.
        this.mLayoutInflater = LayoutInflater.from(fragmentActivity);
    }

    public void setOpportunities(List<Opportunity> opportunities) {
        // Replaces the list reference and notifies the list so visible rows are rebound.
        this.opportunities = opportunities;
        dataVersion++;
        this.notifyDataSetChanged();
    }

    /**
     * Chooses the title background from the line count on the row's first layout only; the
     * holder's layouted flag is never reset, so later layouts leave it unchanged even after the
     * row is rebound to another title.
     */
    class TextLayoutListener implements LayoutedTextView.OnLayoutListener {

        OppViewHolder holder;

        TextLayoutListener(OppViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onLayouted(TextView view) {
            if (!holder.layouted) {
                if (holder.textView.getLineCount() < 2) {
                    holder.ivLineBg.setImageResource(R.drawable.large_black_tab);
                } else {
                    holder.ivLineBg.setImageResource(R.drawable.black_tab_opport);
                }
                holder.layouted = true;
            }
        }
    }

    /**
     * Cached views for one inflated row; layouted records whether the title background has been
     * set after the first layout.
     */
    public static class OppViewHolder {

        public View view;

        public ImageView imageView;

        public ImageView ivLineBg;

        public ImageView ivRedFlagView;

        public TextView tvNumLike;

        public TextView tvNumSeen;

        public TextView tvRedFlagView;

        public TextView tvRedFlagViewDiscount;

        public TextView tvRedFlagViewInitialPrice;
        public TextView tvValidDates;
        public LayoutedTextView textView;
        public LayoutedFrameLayout textLayout;
        public View flRedFlagView;
        public boolean layouted = false;
        public TextView tvDistance;

        public View vDateTime;
        public View vRedFlagStrut;
    }

}
