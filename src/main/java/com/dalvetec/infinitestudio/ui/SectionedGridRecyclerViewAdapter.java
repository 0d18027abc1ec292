/*
 * Wraps another RecyclerView adapter and inserts full-width title header rows into a
 * GridLayoutManager grid, translating between positions in the combined list and the base
 * adapter's own positions. setSections records each header at its position in the combined list.
 * Every adapter call then checks whether a position is a header and either handles it here or
 * forwards it to the base adapter with the preceding headers subtracted. Headers use view type 0
 * and base view types are shifted up by one, so the two never collide. Any change in the base
 * adapter triggers a full refresh, and an empty base adapter hides everything, headers included.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

public class SectionedGridRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int SECTION_TYPE = 0;

	private boolean mValid = true;
	/**
	 * The layout inflated for each header row, and the id of the TextView inside it that receives
	 * the section title.
	 */
	private int mSectionResourceId;
	private int mTextResourceId;
	private LayoutInflater mLayoutInflater;
	private RecyclerView.Adapter mBaseAdapter;
	/**
	 * Headers keyed by their position in the combined list; a key being present here is what makes
	 * a position a header.
	 */
	private SparseArray<Section> mSections = new SparseArray<>();
	private final Context mContext;
	private int mStartPosition;
	private RecyclerView mRecyclerView;

	public SectionedGridRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId, RecyclerView recyclerView,
											RecyclerView.Adapter baseAdapter) {
		mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSectionResourceId = sectionResourceId;
		mTextResourceId = textResourceId;
		mBaseAdapter = baseAdapter;
		mContext = context;
		mRecyclerView = recyclerView;

		// Range updates are reported as full data set changes, since headers shift positions and
		// counts. mValid is false whenever the base adapter is empty, and getItemCount then
		// reports 0, so headers are hidden too.
		mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				mValid = mBaseAdapter.getItemCount() > 0;
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount) {
				mValid = mBaseAdapter.getItemCount() > 0;
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				mValid = mBaseAdapter.getItemCount() > 0;
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				mValid = mBaseAdapter.getItemCount() > 0;
				notifyDataSetChanged();
			}
		});

		// The RecyclerView must already have a GridLayoutManager set, since it is cast here and
		// given the span lookup that makes each header fill a whole row.
		final GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return isSectionHeaderPosition(position)
					? layoutManager.getSpanCount()
					: 1;
			}
		});
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeView) {
		if (typeView == SECTION_TYPE) {
			final View view = LayoutInflater.from(mContext).inflate(mSectionResourceId, parent, false);
			return new SectionViewHolder(view,
				mTextResourceId);
		} else {
			// Undoes the +1 shift applied in getItemViewType.
			return mBaseAdapter.onCreateViewHolder(parent, typeView - 1);
		}
	}

	private int mSectionTextColor;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder sectionViewHolder, int position) {
		if (isSectionHeaderPosition(position)) {
			TextView view = ((SectionViewHolder)sectionViewHolder).title;
			view.setText(mSections.get(position).title);
			// This stays 0 until setSectionTextColor is called.
			view.setTextColor(mSectionTextColor);
		} else {
			mBaseAdapter.onBindViewHolder(sectionViewHolder, sectionedPositionToPosition(position));
		}
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeaderPosition(position)
			? SECTION_TYPE
			: mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
	}

	public static class SectionViewHolder extends RecyclerView.ViewHolder {

		public TextView title;

		public SectionViewHolder(View view, int mTextResourceid) {
			super(view);
			title = (TextView) view.findViewById(mTextResourceid);
		}

	}

	public static class Section {

		int firstPosition;

		int sectionedPosition;

		CharSequence title;

		public Section(int firstPosition, CharSequence title) {
			this.firstPosition = firstPosition;
			this.title = title;
		}

		public CharSequence getTitle() {
			return title;
		}

	}

	/**
	 * Holds the array last passed to setSections, after its in-place sort; setStartPosition
	 * rebuilds the sections from it.
	 */
	private Section[] mOrigSections;

	public void setSections(Section[] sections) {
		mSections.clear();

		if (sections != null) {
			this.mOrigSections = sections;

			// Sorting by firstPosition makes each header's offset equal to the number of headers
			// before it.
			Arrays.sort(sections, new Comparator<Section>() {
				@Override
				public int compare(Section o, Section o1) {
					return (o.firstPosition == o1.firstPosition)
						? 0
						: ((o.firstPosition < o1.firstPosition) ? -1 : 1);
				}
			});

			// Example: firstPositions 0 and 3 give sectionedPositions 0 and 4, because the first
			// header pushes item 3 down by one row.
			int offset = 0; // offset positions for the headers we're adding
			for (Section section : sections) {
				section.sectionedPosition = section.firstPosition + offset;
				mSections.append(section.sectionedPosition, section);
				++offset;
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Counts the headers whose firstPosition is at or before the base position and adds them; with
	 * headers at 0 and 3, base item 3 maps to 3 + 2 = 5. This relies on mSections iterating in
	 * ascending key order.
	 */
	public int positionToSectionedPosition(int position) {
		int offset = 0; // offset positions for the headers we're adding
		for (int i = 0; i < mSections.size(); i++) {
			if (mSections.valueAt(i).firstPosition > position) {
				break;
			}
			++offset;
		}
		return position + offset;
	}

	/**
	 * Subtracts the headers at or above the combined position; with headers at 0 and 4, combined
	 * position 5 maps back to 3. Header positions have no base item and return NO_POSITION.
	 */
	public int sectionedPositionToPosition(int sectionedPosition) {
		if (isSectionHeaderPosition(sectionedPosition)) {
			return RecyclerView.NO_POSITION;
		}

		int offset = 0;
		for (int i = 0; i < mSections.size(); i++) {
			if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
				break;
			}
			--offset;
		}
		return sectionedPosition + offset;
	}

	public boolean isSectionHeaderPosition(int position) {
		return mSections.get(position) != null;
	}

	@Override
	public long getItemId(int position) {
		// Header ids count down from Integer.MAX_VALUE by the header's index in mSections, so the
		// first header gets MAX_VALUE and the second MAX_VALUE - 1.
		return isSectionHeaderPosition(position)
			? Integer.MAX_VALUE - mSections.indexOfKey(position)
			: mBaseAdapter.getItemId(sectionedPositionToPosition(position));
	}

	@Override
	public int getItemCount() {
		return (mValid ? mBaseAdapter.getItemCount() + mSections.size() : 0);
	}

	/**
	 * Shifts every stored section's firstPosition by startPosition and reapplies the sections. It
	 * does nothing when the value is unchanged or setSections has never been given a non-null
	 * array.
	 */
	public void setStartPosition(int startPosition) {
		if (mStartPosition != startPosition) {
			if(mOrigSections != null){
				this.mStartPosition = startPosition;
				//Recalculate
				Section[] newSections = new Section[mOrigSections.length];
				for (int i = 0; i < mOrigSections.length; i++){
					Section section = mOrigSections[i];
					newSections[i] = new Section(section.firstPosition + mStartPosition, section.title);
				}
				setSections(newSections);
			}
		}
	}

	public void setSectionTextColor(int sectionTextColor) {
		mSectionTextColor = sectionTextColor;
	}
}
