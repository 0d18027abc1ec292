/*
 * Shows the classroom screen: a grid of lesson cards in a RecyclerView, wrapped in a sectioned
 * adapter that inserts section headers. Subclasses supply the lessons, the section list and the
 * help dialog through the abstract hooks, which onCreate calls before the adapters are built. A
 * global-layout listener works out the column count from the grid width and the card width
 * dimension. It then pushes that count and a square item height into the lesson adapter. The first
 * row holds that many invisible spacer cells the height of the title bar, so every lesson position
 * is offset by the column count. Tapping a card calls the lesson's open method.
 */
package com.dalvetec.infinitestudio.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.ui.SectionedGridRecyclerViewAdapter;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.TypefaceTextView;
import com.dalvetec.infinitestudio.ui.UIManager;

import java.util.ArrayList;
import java.util.List;

public abstract class ActivityClassroom extends ActivityMaster{

    @Override
    protected String getTitleText() {
        return Strings.get(R.string.classroom);
    }

    @Override
    protected int getMainContent() {
        return R.layout.activity_classroom;
    }

    /**
     * Base for one card: title and description are filled in by each subclass constructor, open
     * runs when the card is tapped, and refreshView binds the lesson onto an inflated
     * classroom_card view.
     */
    protected abstract class Lesson
    {
        protected String title;
        protected String description;
        public abstract void open();
        public abstract void refreshView(View view);
    }

    /**
     * Opens its URL inside the app's own ActivityWeb rather than an external app.
     */
    public class WebsiteLesson extends Lesson
    {

        protected String url;
        private int thumb;

        public WebsiteLesson(String title, String description, int thumb, String url) {
            this.url = url;
            this.thumb = thumb;
            this.title = title;
            this.description = description;
        }

        @Override
        public void open() {
            Intent i = new Intent(ActivityClassroom.this, ActivityWeb.class);
            // The receiving activity reads the URL back under this exact extra key, so the two
            // must match.
            i.putExtra("WEBSITE_KEY", url);
            startActivity(i);
        }

        @Override
        public void refreshView(View view) {
            // The drag handle keeps its press feedback but is made non-focusable, so it does not
            // take focus away from the card's own click handling.
            View dragHandle = view.findViewById(R.id.drag_handle);
            UIManager.setPressAction(dragHandle);
            dragHandle.setFocusable(false);

            ImageView imageThumb = (ImageView) view.findViewById(R.id.image_thumb);
            imageThumb.setVisibility(View.VISIBLE);

            // thumb is a drawable resource id given by the subclass that builds the lesson.
            imageThumb.setImageResource(thumb);

            TypefaceTextView name = (TypefaceTextView) view.findViewById(R.id.title);
            name.setText(title);
            name.setTextColor(ThemeManager.getTopBarIconColor());
        }
    }

    /**
     * Reuses WebsiteLesson's card binding and changes only how the URL is opened.
     */
    public class BrowserLesson extends WebsiteLesson
    {

        public BrowserLesson(String title, String description, int thumb, String url) {
            super(title, description, thumb, url);
        }

        @Override
        public void open() {
            // An ACTION_VIEW intent hands the URL to whichever installed app handles it, usually a
            // browser, instead of ActivityWeb.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }

    /**
     * Has no URL; opening it defers to the subclass's launchHelpDialog.
     */
    public class DialogLesson extends Lesson
    {
        private int thumb;

        public DialogLesson(String title, String description, int thumb) {
            this.thumb = thumb;
            this.title = title;
            this.description = description;
        }

        @Override
        public void open() {
            launchHelpDialog();
        }

        @Override
        public void refreshView(View view) {
            View dragHandle = view.findViewById(R.id.drag_handle);
            UIManager.setPressAction(dragHandle);
            dragHandle.setFocusable(false);

            ImageView imageThumb = (ImageView) view.findViewById(R.id.image_thumb);
            imageThumb.setVisibility(View.VISIBLE);

            imageThumb.setImageResource(thumb);

            TypefaceTextView name = (TypefaceTextView) view.findViewById(R.id.title);
            name.setText(title);
            name.setTextColor(ThemeManager.getTopBarIconColor());
        }
    }

    private RecyclerView grid;

    /**
     * Filled once by loadLessons; the same list instance is shared with LessonAdapter2, so both
     * read identical data.
     */
    private List<Lesson> lessons = new ArrayList<Lesson>();
    private LessonAdapter2 gridAdapter;
    private GridLayoutManager layoutManager;
    /**
     * Last computed column count; 0 until the first layout pass measures the grid.
     */
    private int columns = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared first so that loadLessons always starts from an empty list.
        lessons.clear();
        loadLessons(lessons);

        grid = (RecyclerView) findViewById(R.id.grid);
        grid.setHasFixedSize(true);
        // On first creation columns is still 0, so the grid starts with 2 spans until the layout
        // listener measures the real width.
        if (layoutManager ==null || grid.getLayoutManager() == null) {
            int initialSpanCount = columns > 0 ? columns : 2;
            layoutManager = new GridLayoutManager(this, initialSpanCount);
            grid.setLayoutManager(layoutManager);
        }

        gridAdapter = new LessonAdapter2(this, lessons);
        List<SectionedGridRecyclerViewAdapter.Section> sections =
                new ArrayList<>();
        loadSections(sections);

        SectionedGridRecyclerViewAdapter mSectionedAdapter =
                new SectionedGridRecyclerViewAdapter(this, R.layout.section,R.id.section_text, grid, gridAdapter);

        // Sections are only set when the subclass supplied at least one; otherwise the sectioned
        // adapter gets no setSections call at all.
        if (!sections.isEmpty()) {
            // The array is sized to the list, so toArray fills it in place instead of allocating a
            // new one.
            SectionedGridRecyclerViewAdapter.Section[] dummy = new SectionedGridRecyclerViewAdapter.Section[sections.size()];
            mSectionedAdapter.setSections(sections.toArray(dummy));
        }
        mSectionedAdapter.setSectionTextColor(ThemeManager.getTopBarIconColor());

        grid.setAdapter(mSectionedAdapter);

        // The listener is never removed, so it runs on every layout pass; the equality checks
        // below keep repeat passes from changing anything when the width is stable.
        grid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int columnWidth = (int) getResources().getDimension(R.dimen.item_card_width);
                int width = grid.getWidth();
                // Integer division: a 1000px grid with 300px cards gives 3 columns. A grid
                // narrower than one card gives 0, which falls back to 2 spans below.
                int newColumns = width / columnWidth;
                if(newColumns != columns){
                    columns = newColumns;

                    if(columns == 0){
                        layoutManager.setSpanCount(2);
                    }else{
                        layoutManager.setSpanCount(columns);
                    }
                }

                int numColumns = layoutManager.getSpanCount();
                if (numColumns > 0) {
                    // Each item is made as tall as a column is wide, for example 1000 / 3 = 333px,
                    // so cards come out square.
                    int columnWidth2 = width / numColumns;
                    gridAdapter.setNumColumns(numColumns);
                    gridAdapter.setItemHeight(columnWidth2);
                }

                // The span count equals the number of spacer positions the lesson adapter reserves
                // at the top.
                mSectionedAdapter.setStartPosition(numColumns);
            }
        });
    }

    /**
     * Subclasses add their lessons here; it is called before the adapter exists, so the first bind
     * already sees them.
     */
    protected abstract void loadLessons(List<Lesson> lessons);

    protected abstract void loadSections(List<SectionedGridRecyclerViewAdapter.Section> sections);

    /**
     * Invoked by every DialogLesson when opened.
     */
    protected abstract void launchHelpDialog();

    /**
     * ListView-style counterpart of LessonAdapter2 with the same spacer-row scheme, using view
     * types to tell spacers from cards.
     */
    private class LessonAdapter extends BaseAdapter {
        private Context mContext;
        private List<Lesson> list = new ArrayList<Lesson>();
        private AbsListView.LayoutParams mImageViewLayoutParams;
        private int mItemHeight = 0;
        private int mNumColumns = 0;

        public LessonAdapter(Context mContext, List<Lesson> list) {
            super();
            this.mContext = mContext;
            this.list = list;

            // Default size
            mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public int getCount() {
            // If columns have yet to be determined, return no items
            if ( getNumColumns() == 0) {
                return 0;
            }
            // With 3 columns and 5 lessons this reports 8 items: positions 0 to 2 are spacers and
            // position 4 maps to lesson 1.
            return list.size() + mNumColumns; //reserved row offset
        }

        @Override
        public Object getItem(int position) {
            return position < mNumColumns ?
                    null : (Lesson)list.get(position - mNumColumns);
        }

        /**
         * Returns the item's index within the lesson list, or 0 for the reserved top row.
         */
        @Override
        public long getItemId(int position) {
            return position < mNumColumns ? 0 : position - mNumColumns;
        }

        @Override
        public int getViewTypeCount() {
            // Two types of views, the normal card and the top row of empty views
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return (position < mNumColumns) ? 1 : 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // Reserve this row for empty items...
            if (position < mNumColumns) {
                if (convertView == null) {
                    // Spacers are plain empty Views rather than inflated cards, which is why they
                    // need their own view type.
                    convertView = new View(mContext);
                }
                // Set empty view with height of the title bar
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getTitleBar().getHeight()));
                return convertView;
            }

            Lesson lesson = lessons.get(position - mNumColumns);

            if (convertView == null) { // if it's not recycled, inflate a new card
                LayoutInflater inflater = ActivityClassroom.this.getLayoutInflater();
                convertView = inflater.inflate(R.layout.classroom_card, null);
            }

            if (mNumColumns == 0) {
                return convertView;
            }

            // Set the height of this view to the previously set LayoutParams
            convertView.setLayoutParams(mImageViewLayoutParams);
            lesson.refreshView(convertView);
            return convertView;
        }

        /**
         * Rebuilding the params and notifying only on a real change avoids a full rebind on every
         * layout pass.
         */
        public void setItemHeight(int height) {
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
            notifyDataSetChanged();
        }

        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return mNumColumns;
        }

    }

    /**
     * Adapter used by the grid, wrapped by the sectioned adapter. Positions below mNumColumns are
     * spacers; each later position p shows lesson p - mNumColumns.
     */
    public class LessonAdapter2 extends RecyclerView.Adapter<ActivityClassroom.SimpleViewHolder> {
        private final Context mContext;
        private List<Lesson> list = new ArrayList<Lesson>();
        private AbsListView.LayoutParams mImageViewLayoutParams;
        private int mItemHeight = 0;
        private int mNumColumns = 0;

        public LessonAdapter2(Context mContext, List<Lesson> list) {
            this.mContext = mContext;
            this.list = list;

            // Default size
            mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Spacers and lessons both use the classroom_card layout, so any holder can be
            // recycled for either role.
            final View view = LayoutInflater.from(mContext).inflate(R.layout.classroom_card, parent, false);
            return new SimpleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SimpleViewHolder holder, final int position)
        {
            // Reserve this row for empty items...
            if (position < mNumColumns) {
                // Set empty view with height of the title bar
                holder.view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getTitleBar().getHeight()));
                // The spacer keeps its card content but is hidden, so it only takes up space under
                // the title bar.
                holder.view.setVisibility(View.INVISIBLE);
                return;
            }

            // Reads the activity's lessons field, which is the same list this adapter was built
            // with.
            final Lesson lesson = lessons.get(position - mNumColumns);

            // Set the height of this view to the previously set LayoutParams
            holder.view.setLayoutParams(mImageViewLayoutParams);
            lesson.refreshView(holder.view);
            // Visibility is restored explicitly since the holder may come from a spacer that was
            // set invisible.
            holder.view.setVisibility(View.VISIBLE);

            UIManager.setPressAction(holder.view);
            // A new listener is attached on every bind so the click opens the lesson now at this
            // position, not one from an earlier bind.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lesson.open();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the spacer row as well; before the first layout mNumColumns is 0, so only the
            // lessons are counted.
            return list.size() + mNumColumns; //reserved row offset
        }

        /**
         * Only notifies when the height really changes, since the layout listener calls this on
         * every pass.
         */
        public void setItemHeight(int height) {
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
            notifyDataSetChanged();
        }

        /**
         * Does not notify by itself; the later setItemHeight call in the layout listener triggers
         * the rebind when the height changes.
         */
        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return mNumColumns;
        }

    }

    /**
     * Holds the inflated card root so binding can reach it without another lookup.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder
    {
        public final View view;

        public SimpleViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }
}
