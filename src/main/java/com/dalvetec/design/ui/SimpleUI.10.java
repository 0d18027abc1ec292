package com.dalvetec.design.ui;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.PurchaseManager;
import com.dalvetec.design.objects.Image;
import com.dalvetec.design.vectorization.ImageVectorizer;
import com.dalvetec.design.vectorization.Vectorizer;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.ui.CornerCircleDrawable;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.PanelDrawable;
import com.dalvetec.infinitestudio.ui.RippleDrawable;
import com.dalvetec.infinitestudio.ui.RoundToggleButton;
import com.dalvetec.infinitestudio.ui.SpinnerIconAdapter;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.TileDrawable;
import com.dalvetec.infinitestudio.ui.ToolTips;
import com.dalvetec.infinitestudio.ui.UI;
import com.dalvetec.infinitestudio.ui.UIManager;

public class SimpleUI extends UI {
	
	protected static ViewGroup floatContainer;
	protected static ImageView floatRemove;
	private ViewGroup hoverContainer;
	
	public void showVectorizeOptions(Activity activity, View view) {
		if(PurchaseManager.hasVectorizeImage()) {
			View content = activity.getLayoutInflater().inflate(R.layout.options_vectorize, null);
			final TextView size_value = (TextView) content.findViewById(R.id.size_seek_value);
			CustomSeekBar size_bar = (CustomSeekBar) content.findViewById(R.id.size_seek);
			size_bar.setMax(6);
			UIManager.setSliderControl(activity, size_bar, null, new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Progress 0..6 maps to target sizes 200..800 in steps of 100.
					ImageVectorizer.targetSize = 200 + progress * 100;
					size_value.setText(""+ImageVectorizer.targetSize);
				}
			});
			// The listener is attached first, so this call runs it and fills in the label. Integer
			// division truncates: a size of 550 lands on progress 3.
			size_bar.setProgress((ImageVectorizer.targetSize - 200)/100);
			
			final TextView colors_value = (TextView) content.findViewById(R.id.colors_seek_value);
			CustomSeekBar colors_bar = (CustomSeekBar) content.findViewById(R.id.colors_seek);
			colors_bar.setMax(30);
			UIManager.setSliderControl(activity, colors_bar, null, new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Progress 0..30 maps to 2..32 colours.
					ImageVectorizer.colors = 2 + progress;
					colors_value.setText(""+ImageVectorizer.colors);
				}
			});
			colors_bar.setProgress(ImageVectorizer.colors - 2);
			
			final TextView filter_points_value = (TextView) content.findViewById(R.id.filter_points_seek_value);
			CustomSeekBar filter_points_bar = (CustomSeekBar) content.findViewById(R.id.filter_points_seek);
			filter_points_bar.setMax(23);
			UIManager.setSliderControl(activity, filter_points_bar, null, new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Progress 0..23 maps to a filter of 1..24.
					ImageVectorizer.filter = 1 + progress;
					filter_points_value.setText(""+ImageVectorizer.filter);
				}
			});
			filter_points_bar.setProgress(ImageVectorizer.filter - 1);
			
			final TextView min_points_value = (TextView) content.findViewById(R.id.min_points_seek_value);
			CustomSeekBar min_points_bar = (CustomSeekBar) content.findViewById(R.id.min_points_seek);
			min_points_bar.setMax(16);
			UIManager.setSliderControl(activity, min_points_bar, null, new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					ImageVectorizer.minPoints = progress;
					min_points_value.setText(""+ImageVectorizer.minPoints);
				}
			});
			min_points_bar.setProgress(ImageVectorizer.minPoints);
			
			final TextView expand_points_value = (TextView) content.findViewById(R.id.expand_points_seek_value);
			CustomSeekBar expand_points_bar = (CustomSeekBar) content.findViewById(R.id.expand_points_seek);
			expand_points_bar.setMax(4);
			UIManager.setSliderControl(activity, expand_points_bar, null, new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					ImageVectorizer.expand = progress;
					expand_points_value.setText(""+ImageVectorizer.expand);
				}
			});
			expand_points_bar.setProgress(ImageVectorizer.expand);
			
			final TextView simplify_value = (TextView) content.findViewById(R.id.simplify_seek_value);
			CustomSeekBar simplify_bar = (CustomSeekBar) content.findViewById(R.id.simplify_seek);
			simplify_bar.setMax(50);
			UIManager.setSliderControl(activity, simplify_bar, null, new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Progress 0..50 maps to 0.0..5.0 in steps of 0.1.
					ImageVectorizer.simplify = progress/10f;
					simplify_value.setText(""+ImageVectorizer.simplify);
				}
			});
			// The cast truncates: a simplify value of 1.25 shows as progress 12.
			simplify_bar.setProgress((int)(ImageVectorizer.simplify*10));
			
			RoundToggleButton palette_toggle = (RoundToggleButton) content.findViewById(R.id.palette_toggle);
			palette_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Vectorizer.addPalette = isChecked;
				}
			});
			palette_toggle.setChecked(Vectorizer.addPalette);

			final Spinner group_spinner = (Spinner) content.findViewById(R.id.group_spinner);
			group_spinner.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Expects a popup to already be in hoverContainer. It detaches that popup's
					// layout listener, so later layouts no longer reposition it while the dropdown
					// is in use.
					final ViewGroup vg = hoverContainer;
					View view = vg.getChildAt(vg.getChildCount() - 1);
					Object object = view.getTag(-2);
					if(object != null) {
						ViewTreeObserver.OnGlobalLayoutListener listener = (ViewTreeObserver.OnGlobalLayoutListener) object;
						view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
					}
					return false;
				}
			});
			final String[] spinnerStrings = activity.getResources().
					getStringArray(R.array.vectorize_groups);
			group_spinner.setAdapter(new SpinnerIconAdapter(activity, spinnerStrings));
			group_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					Image.vectorizeGroupStyle = position;
					// Every selection, including the one made by setSelection below, stores the
					// style and posts message 2 to Main.handler.
					Main.handler.sendEmptyMessage(2);
				}
				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {}
			});
			group_spinner.setSelection(Image.vectorizeGroupStyle);
			
			Button vectorize_button = (Button) content.findViewById(R.id.vectorize_button);
			vectorize_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Expects the first object of LayersManager.image to be an Image; any other
					// type fails the cast.
					dismissPopups();
					((Image) LayersManager.image.objects.get(0)).vectorize();
				}
			});
			
			popup(activity, content, view);
		} else {
			// Without the vectorize purchase, the purchase dialog is shown instead of the options.
			PurchaseManager.launchVectorizeImageDialog(activity);
		}
	}
	
	protected void updateVisibilityButton(Activity activity, View visibility_button, boolean image_visibility) {
		View visibility_button_button = visibility_button.findViewById(R.id.visibility_button);
		ImageView visibility_button_image = (ImageView) visibility_button.findViewById(R.id.visibility_button_image);
		TextView visibility_button_text = (TextView) visibility_button.findViewById(R.id.visibility_button_text);
		if(image_visibility) {
			visibility_button_image.setImageResource(R.drawable.visibility_on);
			visibility_button_text.setText(Strings.get(R.string.hide));
			setPressAction(visibility_button_button);
		} else {
			visibility_button_image.setImageResource(R.drawable.visibility_off);
			visibility_button_text.setText(Strings.get(R.string.show));
			visibility_button_button.setBackgroundDrawable(new TileDrawable());
		}
	}
	
	public void popup(Activity activity, View content, View source) {
		popup(activity, content, source, true);
	}

	public void popup(Activity activity, final View content, View source, boolean restrict) {
		if(source == null) {
			// With no source view, the popup is centred on the screen and anchored to a zero-size
			// rectangle.
			popup(activity, content, Camera.screen_w/2, Camera.screen_h/2, 0, 0, new PanelDrawable(), restrict);
		} else {
			int[] location = new int[2];
			source.getLocationOnScreen(location);
			popup(activity, content, location[0], location[1], source.getWidth(), source.getHeight(), new PanelDrawable(), restrict);
		}
	}
	
	public void popup(Activity activity, final View content, int x, int y, int width, int height, Drawable background, boolean restrict) {
		final FrameLayout faux_container = new FrameLayout(activity);
		faux_container.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));

		// From API 21 the popup gets a 2dp rounded shape tinted with the opaque foreground colour
		// and a 10dp elevation. Clipping is turned off so the shadow is drawn outside the content.
		// Older versions use the background that was passed in.
		if(Build.VERSION.SDK_INT >= 21) {
			float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, Main.res.getDisplayMetrics());
			RoundRectShape shape = new RoundRectShape(new float[]{
					radius, radius, radius, radius,
					radius, radius, radius, radius
			}, null, null);
			ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
			shapeDrawable.setTint(ColorUtils.getOpaqueColor(ThemeManager.getForegroundColor()));
			content.setBackgroundDrawable(shapeDrawable);

			content.setClipToOutline(false);
			content.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, Main.res.getDisplayMetrics()));

			faux_container.setClipToPadding(false);
			faux_container.setClipChildren(false);
		} else {
			content.setBackgroundDrawable(background);
		}

		// faux_container fills the whole container, and a press anywhere outside the content
		// closes only the topmost popup.
		faux_container.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					dismissPopup();
					return true;
				}
				return false;
			}
		});
		// The content consumes its own touch and generic motion events so they never reach
		// faux_container, where they would close the popup.
		content.setOnGenericMotionListener(new View.OnGenericMotionListener() {
			@Override
			public boolean onGenericMotion(View v, MotionEvent event) {
				return true;
			}
		});
		content.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		content.requestFocus();
		final ViewTreeObserver.OnGlobalLayoutListener layout = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				restrictPopup(faux_container, content, x, y, width, height, true);
			}
		};
		// Tag -2 holds the layout listener so dismissPopup and dismissPopups can detach it. Both
		// cast it without a null check, so every child of hoverContainer must carry this tag.
		faux_container.setTag(-2, layout);
		faux_container.getViewTreeObserver().addOnGlobalLayoutListener(layout);
		faux_container.addView(content);
		
		//opens up on the view
		restrictPopup(faux_container, content, x, y, width, height, false);
		
		hoverContainer.addView(faux_container);
	}
	
	/**
	 * Recomputes the popup's size and position from the anchor rectangle (x, y, width, height in
	 * screen pixels). It runs once before the popup is attached and again on every global layout
	 * of its container, so it must not start a layout of its own when nothing changed.
	 */
	public void restrictPopup(View faux_container, final View content, final int x, final int y, final int width, final int height, boolean animate) {
		faux_container.measure( 
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		int[] tmp = new int[2];
		hoverContainer.getLocationOnScreen(tmp);
		int view_x = tmp[0];
		int view_y = tmp[1];
		
		// Anchor centre in hoverContainer coordinates. For example, an anchor at screen x 1000, 80
		// wide, in a container at screen x 0 gives cx 1040.
		int cx = x + width/2 - view_x;
		int cy = y + height/2 - view_y;
		int content_width = content.getMeasuredWidth();
		int content_height = content.getMeasuredHeight();
		int hover_width = hoverContainer.getWidth();
		int hover_height = hoverContainer.getHeight();
		
		ViewGroup.LayoutParams params = content.getLayoutParams();
		int adj_width = Math.min(content_width, hover_width);
		int adj_height = Math.min(content_height, hover_height);
		// setLayoutParams requests a new layout, which fires the global layout listener and calls
		// this method again. Writing the params only when they differ keeps that from repeating
		// forever.
		if(adj_width != params.width || adj_height != params.height) {
			params.width = adj_width;
			params.height = adj_height;
			content.setLayoutParams(params);
		}
		
		// Centres the content on the anchor using the unclamped measured size. A 400-wide content
		// centred at 1040 starts at 840. In a 1080-wide container, 840 + 400 overflows, so it is
		// pulled back to 680.
		cx = -content_width/2 + cx;
		cy = -content_height/2 + cy;
		if(cx + content_width > hover_width) {
			cx = hover_width - content_width;
		} else if(x + cx < 0) {
			cx = -x;
		}
		if(cy + content_height > hover_height) {
			cy = hover_height - content_height;
		} else if(y + cy < 0) {
			cy = -y;
		}
		// The final clamp pins content that is wider or taller than the container to the top-left
		// edge, instead of pushing it off screen.
		cx = (cx < 0) ? 0 : cx;
		cy = (cy < 0) ? 0 : cy;
		
		if(content.getTranslationX() != cx || content.getTranslationY() != cy){
			content.setTranslationX(cx);
			content.setTranslationY(cy);
		}
	}
	
	public void transformPopup(Activity activity, View content, View anchor) {
		//if popup exists pop off that level
		if(hoverContainer.getChildCount() > 0) {
			ViewGroup vg = (ViewGroup) hoverContainer.getChildAt(hoverContainer.getChildCount() - 1);
			popup(activity, content, anchor);
			hoverContainer.removeView(vg);
		} else {
			popup(activity, content, anchor);
		}
	}
	
	/**
	 * Attaches the listener to the current topmost popup only. Does nothing when no popup is open,
	 * and a later call replaces the earlier listener.
	 */
	public void addPopupDismissListener(View.OnClickListener listener) {
		if(hoverContainer.getChildCount() > 0) {
			View view = hoverContainer.getChildAt(hoverContainer.getChildCount() - 1);
			view.setTag(-1, listener);
		}
	}
	
	public void removePopupDismissListener() {
		if(hoverContainer.getChildCount() > 0) {
			View view = hoverContainer.getChildAt(hoverContainer.getChildCount() - 1);
			view.setTag(-1, null);
		}
	}
	
	public void addFloatView(Activity activity, View view, int x, int y, int width, int height, Object tag) {
		addFloatView(activity, view, x, y, width, height, tag, new PanelDrawable());
	}

	public void addFloatView(Activity activity, View view, int x, int y, int width, int height, Object tag, Drawable background) {
		final FrameLayout faux_container = new FrameLayout(activity);
		// Unlike popups, a float view is positioned with padding rather than translation, and its
		// wrapper only wraps its content.
		faux_container.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
		
		view.setBackgroundDrawable(background);

		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		faux_container.addView(view);
		faux_container.measure( 
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		int[] tmp = new int[2];
		floatContainer.getLocationOnScreen(tmp);
		int view_x = tmp[0];
		int view_y = tmp[1];
		
		int cx = x + width/2 - view_x;
		int cy = y + height/2 - view_y;
		int content_width = view.getMeasuredWidth();
		int content_height = view.getMeasuredHeight();
		int hover_width = floatContainer.getWidth();
		int hover_height = floatContainer.getHeight();
		
		// Same centring rule as restrictPopup, but with no clamp to zero.
		cx = -content_width/2 + cx;
		cy = -content_height/2 + cy;
		if(cx + content_width > hover_width) {
			cx = hover_width - content_width;
		} else if(x + cx < 0) {
			cx = -x;
		}
		if(cy + content_height > hover_height) {
			cy = hover_height - content_height;
		} else if(y + cy < 0) {
			cy = -y;
		}
		faux_container.setPadding(cx, cy, 0, 0);
		
		// The tag is the key getFloatView searches for. If two float views share a tag, the search
		// returns the first match.
		faux_container.setTag(tag);
		floatContainer.addView(faux_container);
	}
	
	/**
	 * Returns null when no float container has been set.
	 */
	public View getFloatView(Object tag) {
		if(floatContainer == null) return null;
		return floatContainer.findViewWithTag(tag);
	}
	
	public void removeFloatView(View view) {
		if(floatContainer == null) return;
		floatContainer.removeView(view);
	}
	
	public void showFloatRemove() {
		floatRemove.setBackgroundDrawable(new CornerCircleDrawable(ThemeManager.getForegroundColor()));
		floatRemove.setVisibility(View.VISIBLE);
	}

	public void hideFloatRemove() {
		floatRemove.setVisibility(View.GONE);
	}
	
	/**
	 * Expects showFloatRemove to have already set a CornerCircleDrawable as the background. The
	 * target turns red while the point is over it.
	 */
	public void updateFloatView(float x, float y) {
		CornerCircleDrawable d = (CornerCircleDrawable) floatRemove.getBackground();
		if(inFloatRemove(x, y)) {
			d.setColor(Colors.HOLO_RED);
		} else {
			d.setColor(ThemeManager.getForegroundColor());
		}
		d.invalidateSelf();
	}
	
	/**
	 * x and y are screen coordinates, matching the global visible rect.
	 */
	public boolean inFloatRemove(float x, float y) {
		Rect r = new Rect();
		floatRemove.getGlobalVisibleRect(r);
		return r.contains((int)x, (int)y);
	}
	
	public void setDragFloatListener(View.OnDragListener listener) {
		floatContainer.setOnDragListener(listener);
	}
	
	/**
	 * Closes only the topmost popup. It first detaches the layout listener, then runs the tag -1
	 * dismiss listener with a null view, and only then removes the popup. Does nothing when no
	 * popup is open.
	 */
	public void dismissPopup() {
		if(hoverContainer.getChildCount() > 0) {
			final ViewGroup vg = hoverContainer;
			View view = vg.getChildAt(vg.getChildCount() - 1);
			Object object = view.getTag(-2);
			ViewTreeObserver.OnGlobalLayoutListener listener = (ViewTreeObserver.OnGlobalLayoutListener) object;
			view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
					
			Object dismiss = view.getTag(-1);
			if(dismiss != null) {
				View.OnClickListener on_dismiss_listener = (View.OnClickListener) dismiss;
				on_dismiss_listener.onClick(null);
			}
			
			vg.removeView(view);
		}
	}
	
	/**
	 * Closes popups from the top down, in the same order of steps as dismissPopup, until none are
	 * left.
	 */
	public void dismissPopups() {
		while(hoverContainer.getChildCount() > 0) {
			final ViewGroup vg = hoverContainer;
			View view = vg.getChildAt(vg.getChildCount() - 1);
			Object object = view.getTag(-2);
			ViewTreeObserver.OnGlobalLayoutListener listener = (ViewTreeObserver.OnGlobalLayoutListener) object;
			view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
					
			Object dismiss = view.getTag(-1);
			if(dismiss != null) {
				View.OnClickListener on_dismiss_listener = (View.OnClickListener) dismiss;
				on_dismiss_listener.onClick(null);
			}
			
			vg.removeView(view);
		}
	}

    @Override
    public void setPressAction(final View view) {
        view.getAlpha();
        view.setFocusable(true);
        final RippleDrawable ripple = new RippleDrawable();
        // Posting the background means it replaces any background assigned to the view before the
        // posted task runs.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundDrawable(ripple);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    ripple.setHotSpot(event.getX(), event.getY());
                }
                // Returns false so the view's own click and press handling still happen.
                return false;
            }
        });
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    ripple.setHotSpot(v.getPivotX(), v.getPivotY());
                }
            }
        });
        view.setOnHoverListener(new View.OnHoverListener() {
            private static final int SHOW_TOOL_TIP = 5555;
            private Handler handler;
            @Override
            public boolean onHover(View v, MotionEvent event) {
                int[] state = ripple.getState();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_HOVER_ENTER:
                        // Appends state_hovered to the ripple's current states and centres the
                        // hotspot. If the view has a content description, a tooltip is scheduled
                        // after 800 ms.
                        int[] newState = new int[state.length + 1];
                        for(int i = 0; i < state.length; i++) {
                            newState[i] = state[i];
                        }
                        newState[state.length] = android.R.attr.state_hovered;
                        ripple.setHotSpot(view.getWidth() * 0.5f, view.getHeight() * 0.5f);
                        ripple.setState(newState);

                        if(view.getContentDescription() != null) {
                            handler = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    if(msg.what == SHOW_TOOL_TIP) {
                                        ToolTips.show(view, view.getContentDescription());
                                    }
                                }
                            };
                            handler.sendEmptyMessageDelayed(SHOW_TOOL_TIP, 800);
                        }

                        break;
                    case MotionEvent.ACTION_HOVER_EXIT:
                        if(state.length > 0) {
                            // Drops the last state entry, assuming it is the state_hovered added
                            // on enter. Any earlier state_hovered entry is left as zero. Leaving
                            // the view also cancels a pending tooltip.
                            newState = new int[state.length - 1];
                            for (int i = 0; i < state.length; i++) {
                                if (i == state.length - 1) {
                                    break;
                                }
                                if (state[i] != android.R.attr.state_hovered) {
                                    newState[i] = state[i];
                                }
                            }
                            ripple.setState(newState);
                        }
                        if(handler != null) {
                            handler.removeMessages(SHOW_TOOL_TIP);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }
}
