package com.dalvetec.design.brushes.brushfolders;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.brushes.BrushTypes;
import com.dalvetec.design.brushes.DesignBrush;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.ui.ThemeManager;

/**
 * One entry of a brush folder: a brush type id and the brush's name (for shape brushes, the shape
 * file, which BrushTypes.brushName takes over when the entry is picked).
 */
public class Brush {

	private final int id;
	private final String name;

	public Brush(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * A new, reset and loaded brush of this entry's type.
	 */
	public DesignBrush getBrush() {
		String previous = BrushTypes.brushName;
		BrushTypes.brushName = name;
		DesignBrush brush = GraphicsRenderer.brushTypes.getBrush(id, 0);
		BrushTypes.brushName = previous;
		return brush;
	}

	public View getView(Activity activity) {
		return activity.getLayoutInflater().inflate(R.layout.brush_card, null);
	}

	/**
	 * Shows the entry's preview and name in a row made by getView. A selected row is drawn in the
	 * highlight colour; favourites show their mark.
	 */
	public void refreshView(Activity activity, View row, View.OnLongClickListener longClickListener, View.OnClickListener clickListener, boolean selected) {
		ImageView preview = (ImageView) row.findViewById(R.id.brush_preview);
		preview.setImageResource(BrushTypes.getPreview(id));
		TextView text = (TextView) row.findViewById(R.id.brush_name);
		text.setText(getLabel());
		text.setTextColor(selected ? ThemeManager.getHighlightColor() : ThemeManager.getIconColor());
		row.findViewById(R.id.brush_favorite_mark).setVisibility(BrushHistory.has(this) ? View.VISIBLE : View.GONE);
		row.setSelected(selected);
		row.setOnClickListener(clickListener);
		row.setOnLongClickListener(longClickListener);
	}

	/**
	 * The name as shown: without a file extension and with spaces for underscores.
	 */
	private String getLabel() {
		String label = name == null ? "" : name;
		int dot = label.lastIndexOf('.');
		if(dot > 0)
			label = label.substring(0, dot);
		return label.replace('_', ' ');
	}
}
