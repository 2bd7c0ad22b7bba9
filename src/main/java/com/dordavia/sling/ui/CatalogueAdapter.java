/*
 * Each row's view type is its item's type, but every type inflates the same row layout, and
 * binding empties the row's strip and rebuilds its cards from that row's data. Cards come from the
 * row's view model, except on walkthrough rows, whose pages come from the separate list given to
 * setSecondWalkthroughItems. A card's image is loaded through Glide only when a URL is given;
 * walkthrough cards get a drawable instead. Only the web item card and a PAYMENT walkthrough page
 * react to taps.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.betterplace.R;
import com.dordavia.sling.livechat.CatalogueController;
import com.dordavia.sling.model.catalogue.CatalogueWebItem;
import com.dordavia.sling.model.catalogue.SecondWalkthroughItem;
import com.dordavia.sling.model.viewmodel.ActiveCourseViewModel;
import com.dordavia.sling.model.viewmodel.CatalogueListItem;
import com.dordavia.sling.model.viewmodel.CatalogueViewModel;
import com.dordavia.sling.model.viewmodel.CategoryViewModel;
import com.dordavia.sling.model.viewmodel.CourseViewModel;
import com.dordavia.sling.model.viewmodel.PremiumCataloguesViewModel;
import com.dordavia.sling.model.viewmodel.ProductViewModel;

import java.util.ArrayList;

/**
 * Rows of the catalogue screen, each a title over a strip of cards: the premium catalogues (type 2),
 * a category's products (3), the courses the user has started (7), the web item (8) and the
 * walkthrough pages (9), whose PAYMENT page opens the plans.
 */
public class CatalogueAdapter extends RecyclerView.Adapter<CatalogueAdapter.RowHolder> {

    /**
     * Used to inflate rows and cards, for Glide, for the progress and title strings, and to start
     * the plans screen.
     */
    private Context context;
    private ArrayList<CatalogueListItem> items;
    /**
     * Starts empty, so a type 9 row binds no cards until pages are set.
     */
    private ArrayList<SecondWalkthroughItem> secondWalkthroughItems = new ArrayList<>();

    public CatalogueAdapter(Context context, ArrayList<CatalogueListItem> items) {
        this.context = context;
        this.items = items;
    }

    public ArrayList<CatalogueListItem> getItems() {
        return items;
    }

    /**
     * Keeps the given list itself; item counts and binds read it from then on.
     */
    public void setItems(ArrayList<CatalogueListItem> items) {
        this.items = items;
    }

    public void setSecondWalkthroughItems(ArrayList<SecondWalkthroughItem> secondWalkthroughItems) {
        this.secondWalkthroughItems = secondWalkthroughItems;
    }

    /**
     * The type only keeps holders of different row kinds apart in the recycler pool; every type
     * gets the same layout.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getItemType();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.item_catalogue_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        CatalogueListItem item = items.get(position);
        // A recycled holder still has the cards of the row it showed before; without this they
        // would pile up with the new ones.
        holder.llRowItems.removeAllViews();
        // Types 2 and 9 hide the title, and a recycled holder may still carry that GONE state, so
        // every bind shows it again first.
        holder.tvRowTitle.setVisibility(View.VISIBLE);
        switch (item.getItemType()) {
            // Premium catalogue cards get only their name: no image, no subtitle and no tap
            // action.
            case 2:
                holder.tvRowTitle.setVisibility(View.GONE);
                for (CatalogueViewModel catalogue : ((PremiumCataloguesViewModel) item.getViewModel()).getCatalogues()) {
                    addCard(holder, catalogue.getCatalogueName(), null, null);
                }
                break;
            case 3:
                CategoryViewModel category = (CategoryViewModel) item.getViewModel();
                holder.tvRowTitle.setText(category.getCategoryName());
                for (ProductViewModel product : category.getProducts()) {
                    // A product whose progress is 0 gets no subtitle; see progressText.
                    addCard(holder, product.getProductName(), product.getImageURL(), progressText(product.getProgress()));
                }
                break;
            case 7:
                holder.tvRowTitle.setText(R.string.lbl_active_courses);
                for (CourseViewModel course : ((ActiveCourseViewModel) item.getViewModel()).getCourses()) {
                    addCard(holder, course.getProductName(), course.getImageURL(), progressText(course.getProgress()));
                }
                break;
            case 8:
                final CatalogueWebItem webItem = (CatalogueWebItem) item.getViewModel();
                holder.tvRowTitle.setText(webItem.getTitle());
                // addCard returns the card, so the tap action goes on that card alone.
                addCard(holder, null, webItem.getImageUrl(), null).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The catalogue screen counts the visit from this time when it resumes.
                        CatalogueController.getInstance().setLastCatalogueWebItemOpenedTs(System.currentTimeMillis());
                        CatalogueController.getInstance().openCatalogueWebItem(context, webItem);
                    }
                });
                break;
            case 9:
                holder.tvRowTitle.setVisibility(View.GONE);
                // Pages are read from secondWalkthroughItems, whatever the row's view model holds.
                for (final SecondWalkthroughItem page : secondWalkthroughItems) {
                    View card = addCard(holder, page.getTitle(), null, page.getActionText());
                    ((ImageView) card.findViewById(R.id.ivCardImage)).setImageResource(page.getImageResId());
                    // Calling equals on the constant means a page with a null type gets no tap
                    // action and causes no exception.
                    if ("PAYMENT".equals(page.getType())) {
                        card.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                context.startActivity(new Intent(context, ScrMyPlan.class));
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * For example, a progress of 3 gives lbl_topics_done formatted with 3; 0 or less gives null,
     * so the card's subtitle is empty.
     */
    private String progressText(int progress) {
        return progress > 0 ? context.getString(R.string.lbl_topics_done, progress) : null;
    }

    /**
     * Adds a card to the row's strip; the image is loaded from the URL when there is one.
     */
    private View addCard(RowHolder holder, String title, String imageUrl, String subtitle) {
        // The strip is passed only for its layout params; the card is attached by addView below.
        View card = LayoutInflater.from(context).inflate(R.layout.item_catalogue_card, holder.llRowItems, false);
        ((TextView) card.findViewById(R.id.tvCardTitle)).setText(title);
        ((TextView) card.findViewById(R.id.tvCardSubtitle)).setText(subtitle);
        // With no URL nothing is loaded, so a caller can set its own image afterwards.
        if (imageUrl != null) {
            Glide.with(context).load(imageUrl)
                    .apply(new RequestOptions().centerCrop().placeholder(R.drawable.product_image_placeholder))
                    .into((ImageView) card.findViewById(R.id.ivCardImage));
        }
        holder.llRowItems.addView(card);
        // Returned so the caller can add an image or a tap action.
        return card;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the row's title and the strip that the cards are added to.
     */
    static class RowHolder extends RecyclerView.ViewHolder {

        TextView tvRowTitle;
        LinearLayout llRowItems;

        RowHolder(View itemView) {
            super(itemView);
            tvRowTitle = itemView.findViewById(R.id.tvRowTitle);
            llRowItems = itemView.findViewById(R.id.llRowItems);
        }
    }
}
