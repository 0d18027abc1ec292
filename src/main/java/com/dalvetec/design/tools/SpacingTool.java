/*
 * Snapshots the current selection when initialised and restores it on cancel. Touch handling and
 * drawing do nothing, and the tool reports no undo history.
 */
package com.dalvetec.design.tools;

import android.graphics.Canvas;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.SelectionManager;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.infinitestudio.Main;

import java.util.ArrayList;
import java.util.List;

public class SpacingTool extends Tool{

	/**
	 * previousObjects.get(i) is the copy of objects.get(i) taken at init; cancel relies on this
	 * index pairing.
	 */
	final List<DesignObject> previousObjects = new ArrayList<DesignObject>();
	final List<DesignObject> objects = new ArrayList<DesignObject>();
	
	@Override
	public void undo() {
	}
	
	@Override
	public void redo() {
	}
	
	@Override
	public int numberOfUndos() {
		return 0;
	}
	
	@Override
	public int numberOfRedos() {
		return 0;
	}
	
	@Override
	public boolean hasUndos() {
		return false;
	}
	
	@Override
	public boolean hasRedos() {
		return false;
	}
	
	@Override
	public void onDown(float x, float y) {
		
	}
	
	@Override
	public void onMove(float x,float y) {
		
	}
	
	@Override
	public void onUp(float x,float y) {
		
	}
	
	@Override
	public void init() {
		// Appends without clearing, pairing each selected object with its copy in the same order.
		for(DesignObject object : SelectionManager.selection) {
			objects.add(object);
			previousObjects.add(object.copy());
		}
	}

	@Override
	public void draw(Canvas canvas) {
	}
	
	@Override
	public void cancel() {
		//set objects from previousObjects
		for(int i = 0; i < objects.size(); i++) {
			// Writes each saved copy back into its live object; a redraw is requested afterwards.
			objects.get(i).set(previousObjects.get(i));
		}
		GraphicsRenderer.redraw = true;
		Main.handler.sendEmptyMessage(2);
	}
}
