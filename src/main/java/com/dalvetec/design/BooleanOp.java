/*
 * Builds a boolean combination of the selected objects' outlines, caches it, previews it and
 * commits it as one new stroke that can be undone. getPath rebuilds the cached path only when
 * reset() has cleared it or when type differs from the type it was last built for. The last entry
 * in SelectionManager.selection is the base, and every other selected object is merged into one
 * operand path. draw previews that path, and apply swaps the selected objects in the selected
 * layer for a BlobStroke holding it, recording list snapshots for undo and redo.
 */
package com.dalvetec.design;

import android.graphics.Canvas;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.objects.BlobStroke;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;

import java.util.ArrayList;
import java.util.List;

public class BooleanOp
{
	/**
	 * Operation that getPath applies, one of the constants below; a change takes effect at the
	 * next getPath call.
	 */
	public static int type;
	/**
	 * Type that the cached path was built for; compared with type to detect when the cache is
	 * stale.
	 */
	private static int prevType;
	public static final int COMBINE = 0, UNION = 1, INTERSECT = 2, DIFFERENCE = 3, REVERSE_DIFFERENCE = 4, XOR = 5, DIVIDE = 6;

	/**
	 * Cached result; null means getPath must rebuild it.
	 */
	private static APath path = new APath();

	/**
	 * Forces the next getPath to rebuild from the current selection even when type is unchanged.
	 */
	public static void reset()
	{
		path = null;
	}

	public static APath getPath()
	{
		if(path == null || prevType != type)
		{
			path = new APath();
			prevType = type;
			List<DesignObject> selection = SelectionManager.selection;
			// With fewer than two selected objects the rebuilt path stays empty.
			if(selection.size() > 1)
			{
				// The last selected object is the base; all others are combined into the operand
				APath second = new APath();
				APath first = selection.get(selection.size() - 1).copy().getPath(true);
				for(int i = 0; i < selection.size(); i++)
				{
					boolean isTop = (i == selection.size() - 1);
					DesignObject object = selection.get(i);
					if(!isTop)
						second.addPath(object.getPath(true));
				}
				path.set(first);
				// prevType equals type here; a value outside the constants leaves path as a plain
				// copy of the base.
				switch(prevType)
				{
					case COMBINE:
					{
						path.addPath(second);
						break;
					}

					case UNION:
					{
						path.union(second);
						break;
					}

					case INTERSECT:
					{
						path.intersect(second);
						break;
					}

					case DIFFERENCE:
					{
						path.subtract(second);
						break;
					}

					// Operand minus base, the reverse of DIFFERENCE.
					case REVERSE_DIFFERENCE:
					{
						path.set(second);
						path.subtract(first);
						break;
					}

					case XOR:
					{
						path.xor(second);
						break;
					}

					// Keeps both pieces in one path: the part of the base inside the operand plus
					// the part outside it.
					case DIVIDE:
					{
						APath temp = new APath();
						temp.set(path);
						temp.subtract(second);
						path.intersect(second);
						path.addPath(temp);
						break;
					}
				}
			}
		}
		return path;
	}

	public static void draw(Canvas canvas)
	{
		APath path = getPath();
		SelectionManager.draw(canvas, path);
	}

	public static void apply()
	{
		List<DesignObject> selection = SelectionManager.selection;
		if(selection.size() > 1)
		{
			Layer layer = LayersManager.getSelected();
			// Snapshot of the layer's object list before any removal, restored by undo.
			final List<DesignObject> previousObjects = new ArrayList<>();
			for(DesignObject object : layer.objects)
				previousObjects.add(object);
			DesignObject top = selection.get(selection.size() - 1);
			int index = 0;
			for(int i = 0; i < selection.size(); i++)
			{
				boolean isTop = (i == selection.size() - 1);
				DesignObject object = selection.get(i);
				if(isTop)
				{
					// Earlier selected objects are already removed, so this is the top object's
					// slot in the shrunken list. Example: layer [A,B,C,D], selection [B,D]:
					// removing B gives [A,C,D], D is at 2, removing D gives [A,C], and the stroke
					// goes to index 2.
					index = layer.objects.indexOf(object);
				}
				layer.remove(object);
			}
			APath path = getPath();
			// The new stroke takes the paint style of the base (last selected) object.
			BlobStroke stroke = new BlobStroke(path, top.getPaintStyle());
			layer.objects.add(index, stroke);
			final List<DesignObject> newObjects = new ArrayList<DesignObject>();
			for(DesignObject object : layer.objects)
				newObjects.add(object);
			// Undo and redo replace the layer's whole list with one of the two snapshots instead
			// of replaying individual edits.
			CorrectionManager.add(new ActionManager.Action(0)
			{
				@Override
				public void undo()
				{
					layer.objects = previousObjects;
					GraphicsRenderer.redraw = true;
					GraphicsRenderer.rebuildEditStack = true;
					Main.handler.sendEmptyMessage(2);
				}

				@Override
				public void redo()
				{
					layer.objects = newObjects;
					GraphicsRenderer.redraw = true;
					GraphicsRenderer.rebuildEditStack = true;
					Main.handler.sendEmptyMessage(2);
				}
			});
			SelectionManager.clear();
			GraphicsRenderer.rebuildEditStack = true;
			LayersManager.getSelected().refreshThumb();
			GraphicsRenderer.redraw = true;
			Main.handler.sendEmptyMessage(10);
			Main.handler.sendEmptyMessage(2);
			Main.handler.sendEmptyMessageDelayed(234, 3000);
		}
	}
}
