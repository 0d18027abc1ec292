package com.dalvetec.design.ui;
import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.dalvetec.design.ExportManager;
import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.ImageRetriever;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.PurchaseManager;
import com.dalvetec.design.SelectionManager;
import com.dalvetec.design.tools.ToolManager;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.ui.ColorFillButton;
import com.dalvetec.infinitestudio.ui.KeyCommand;
import com.dalvetec.infinitestudio.ui.KeyCommandGroup;
import com.dalvetec.infinitestudio.ui.ShadowImageView;
import com.dalvetec.infinitestudio.ui.UI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Toolbar UI built from small element classes. Each element supplies an id, an icon, a tooltip and
 * a click listener, and the keyboard shortcuts reuse those same listeners.
 */
public class SimpleUI extends UI {

    /**
     * The shortcut actions call these views directly, so each must be assigned before its shortcut
     * fires, or the call throws NullPointerException.
     */
    private ShadowImageView redo;
    private ShadowImageView undo;
    private ShadowImageView options;
    private ColorFillButton colorButton;
    private ImageView tools;
    /**
     * May be null. isPopupShowing checks for that, but the shortcut actions pass it to onClick as
     * it is.
     */
    private ViewGroup hoverContainer;
    private ImageView eraser;

    private ShadowImageView menu;
    private ShadowImageView more;
    private ShadowImageView layers;
    private ImageView accept;

    private LinearLayout quickBar;
	private class OptionsOpenElement extends SimpleElement {

		@Override
		public int getId() {
			return 201;
		}

        @Override
        public int getResourceId() {
            return R.drawable.folder;
        }

        @Override
		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Demo users get the purchase prompt and the popup stays open. Only other
					// users dismiss it and post message 207.
					if (PurchaseManager.isDemoUser()) {
						PurchaseManager.promptDemo(activity);
					} else {
						// The popup is dismissed before the message is posted.
						dismissPopup();
						Main.handler.sendEmptyMessage(207);
					}
				}
            };
		}

		@Override
		public String getToolTip() {
			return Strings.get(R.string.open);
		}
    }

    private class SelectElement extends SimpleElement {

		public int getId() {
			return 102;
		}

        public int getResourceId() {
            return R.drawable.selection_tools;
        }

        public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					// toggles between the selection tool (4) and the brush (0)
					if (ToolManager.getToolType() == 4) {
						ToolManager.setToolType(0);
					} else {
						ToolManager.setToolType(4);
					}
                    update(activity);
                    dismissPopup();
				}
            };
		}

        /**
         * Must test the same tool type 4 that the click handler sets, or the button's active state
         * falls out of step with the toggle.
         */
        public boolean isElementActive() {
            return ToolManager.getToolType() == 4;
        }

        /**
         * A long press on this element does nothing.
         */
        public void handleLongClick(View view) {}

		public String getToolTip() {
			return Strings.get(R.string.selection);
		}
    }

    private class FillElement extends SimpleElement {

		public int getId() {
			return 101;
		}

        public int getResourceId() {
            return R.drawable.bucket;
        }

        public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					// toggles between the fill tool (11) and the brush (0)
					if(ToolManager.getToolType() == 11) {
						ToolManager.setToolType(0);
					} else {
						ToolManager.setToolType(11);
					}
                    dismissPopup();
                    update(activity);
				}
            };
		}

        public boolean isElementActive() {
            // Must test the same tool type 11 that the click handler sets, or the active state
            // falls out of step with the toggle.
            return ToolManager.getToolType() == 11;
        }

        /**
         * A long press on this element does nothing.
         */
        public void handleLongClick(View view) {}

		public String getToolTip() {
			return Strings.get(R.string.fill);
		}
    }

    /**
     * Collects each quick bar child's tag, in child order, under "elements". For example, three
     * children give a three-item array, and an empty bar gives an empty array. quickBar must
     * already be set.
     */
    private JSONObject getQuickBarJSON() throws JSONException {
		JSONObject result = new JSONObject();
		JSONArray items = new JSONArray();
		for (int i = 0; i < quickBar.getChildCount(); i++) {
			View child = quickBar.getChildAt(i);
			items.put(child.getTag());
		}
		result.put("elements", items);
		return result;
	}

    @Override
    public boolean isPopupShowing() {
        // A popup counts as showing only while hoverContainer exists and holds at least one child.
        return hoverContainer != null && hoverContainer.getChildCount() > 0;
    }

    @Override
    public ViewGroup getHoverContainer() {
        return hoverContainer;
    }

    @Override
    public List<KeyCommandGroup> getDefaultKeyCommandGroups(final Activity activity) {
        List<KeyCommandGroup> groups = new ArrayList<>();

        KeyCommandGroup options = new KeyCommandGroup(Strings.get(R.string.options));
        groups.add(options);
        options.add(new KeyCommand(KeyEvent.KEYCODE_N, true, false, false, getShortcutAction(activity, 0), Strings.get(R.string.new_string)));
        options.add(new KeyCommand(KeyEvent.KEYCODE_O, true, false, false, getShortcutAction(activity, 1), Strings.get(R.string.open)));
        options.add(new KeyCommand(KeyEvent.KEYCODE_S, true, false, false, getShortcutAction(activity, 2), Strings.get(R.string.save)));

        KeyCommandGroup tools = new KeyCommandGroup(Strings.get(R.string.tools));
        groups.add(tools);
        tools.add(new KeyCommand(KeyEvent.KEYCODE_V, false, false, false, getShortcutAction(activity, 10), Strings.get(R.string.transform)));
        tools.add(new KeyCommand(KeyEvent.KEYCODE_F, false, false, false, getShortcutAction(activity, 11), Strings.get(R.string.fill)));
        tools.add(new KeyCommand(KeyEvent.KEYCODE_G, false, false, false, getShortcutAction(activity, 12), Strings.get(R.string.gradient)));
        tools.add(new KeyCommand(KeyEvent.KEYCODE_P, false, false, false, getShortcutAction(activity, 13), Strings.get(R.string.pen)));
        tools.add(new KeyCommand(KeyEvent.KEYCODE_I, false, false, false, getShortcutAction(activity, 14), Strings.get(R.string.eyedropper)));

        KeyCommandGroup selection = new KeyCommandGroup(Strings.get(R.string.selection));
        groups.add(selection);
        selection.add(new KeyCommand(KeyEvent.KEYCODE_L, false, false, false, getShortcutAction(activity, 30), Strings.get(R.string.selection)));
        // Shares KEYCODE_I with the eyedropper shortcut; only the set flags keep the two apart.
        selection.add(new KeyCommand(KeyEvent.KEYCODE_I, true, false, true, getShortcutAction(activity, 34), Strings.get(R.string.invert)));

        KeyCommandGroup menus = new KeyCommandGroup(Strings.get(R.string.menus));
        groups.add(menus);
        menus.add(new KeyCommand(KeyEvent.KEYCODE_C, false, false, false, getShortcutAction(activity, 40), Strings.get(R.string.color)));
        menus.add(new KeyCommand(KeyEvent.KEYCODE_T, false, false, false, getShortcutAction(activity, 41), Strings.get(R.string.tools)));

        KeyCommandGroup actions = new KeyCommandGroup(Strings.get(R.string.actions));
        groups.add(actions);
        actions.add(new KeyCommand(KeyEvent.KEYCODE_Z, true, false, false, getShortcutAction(activity, 50), Strings.get(R.string.undo)));
        // Shares KEYCODE_Z with undo and differs only in the third flag, so that flag alone
        // decides between undo and redo.
        actions.add(new KeyCommand(KeyEvent.KEYCODE_Z, true, false, true, getShortcutAction(activity, 51), Strings.get(R.string.redo)));
        actions.add(new KeyCommand(KeyEvent.KEYCODE_0, true, false, true, getShortcutAction(activity, 52), Strings.get(R.string.fit_screen)));

        KeyCommandGroup paint = new KeyCommandGroup(Strings.get(R.string.paint));
        groups.add(paint);
        paint.add(new KeyCommand(KeyEvent.KEYCODE_B, false, false, false, getShortcutAction(activity, 60), Strings.get(R.string.brush)));
        paint.add(new KeyCommand(KeyEvent.KEYCODE_E, false, false, false, getShortcutAction(activity, 62), Strings.get(R.string.erase)));
        paint.add(new KeyCommand(KeyEvent.KEYCODE_F7, false, false, false, getShortcutAction(activity, 64), Strings.get(R.string.layers)));

        // This group has no title, and its commands carry no labels.
        KeyCommandGroup quickAccess = new KeyCommandGroup(null);
        groups.add(quickAccess);
        quickAccess.add(new KeyCommand(KeyEvent.KEYCODE_LEFT_BRACKET, false, false, false, getShortcutAction(activity, 70), null));
        quickAccess.add(new KeyCommand(KeyEvent.KEYCODE_RIGHT_BRACKET, false, false, false, getShortcutAction(activity, 71), null));
        quickAccess.add(new KeyCommand(KeyEvent.KEYCODE_TAB, false, false, false, getShortcutAction(activity, 72), null));
        quickAccess.add(new KeyCommand(KeyEvent.KEYCODE_ESCAPE, false, false, false, getShortcutAction(activity, 73), null));
        quickAccess.add(new KeyCommand(KeyEvent.KEYCODE_ENTER, false, false, false, getShortcutAction(activity, 74), null));

        return groups;
    }

    @Override
    protected KeyCommand.Action getShortcutAction(final Activity activity, final int id) {
        switch (id) {
            case 0: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        new SimpleUI.OptionsNewElement().getOnClickListener(activity).onClick(options);
                    }
                };
            }
            case 1: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        // A new OptionsOpenElement is built per press. It keeps no state, so the
                        // shortcut behaves like tapping the open button, including the demo
                        // prompt.
                        new SimpleUI.OptionsOpenElement().getOnClickListener(activity).onClick(options);
                    }
                };
            }
            case 2: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        new SimpleUI.OptionsSaveElement().getOnClickListener(activity).onClick(options);
                    }
                };
            }
            case 10: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        new SimpleUI.TransformElement().getOnClickListener(activity).onClick(hoverContainer);
                    }
                };
            }
            case 11: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        // FillElement's listener never reads its view argument, so hoverContainer
                        // only fills the parameter.
                        new SimpleUI.FillElement().getOnClickListener(activity).onClick(hoverContainer);
                    }
                };
            }
            case 12: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        new SimpleUI.FillGradientElement().getOnClickListener(activity).onClick(hoverContainer);
                    }
                };
            }
            case 13: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        new SimpleUI.PenElement().getOnClickListener(activity).onClick(hoverContainer);
                    }
                };
            }
            case 14: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        new SimpleUI.EyedropperElement().getOnClickListener(activity).onClick(hoverContainer);
                    }
                };
            }
            case 30: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        new SimpleUI.SelectElement().getOnClickListener(activity).onClick(hoverContainer);
                    }
                };
            }
            case 34: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        new SimpleUI.SelectInvertElement().getOnClickListener(activity).onClick(hoverContainer);
                    }
                };
            }
            case 40: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        // switch back to the brush and leave erase mode before opening the color panel
                        if (ToolManager.getToolType() != 0) {
                            ToolManager.setToolType(0);
                            GraphicsRenderer.erase = false;
                        } else if (GraphicsRenderer.erase) {
                            GraphicsRenderer.erase = false;
                        }
                        handleColorPanel(activity, colorButton);
                    }
                };
            }
            case 41: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        // performClick also plays the click sound and sends the accessibility
                        // click event. Case 42 and the other view shortcuts use callOnClick, which
                        // only runs the listener.
                        more.performClick();
                    }
                };
            }
            case 42: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        more.callOnClick();
                    }
                };
            }
            case 50: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        undo.callOnClick();
                    }
                };
            }
            case 51: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        redo.callOnClick();
                    }
                };
            }
            case 52: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        new SimpleUI.CameraResetElement().getOnClickListener(activity).onClick(hoverContainer);
                    }
                };
            }
            case 60: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        tools.callOnClick();
                    }
                };
            }
            case 62: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        eraser.callOnClick();
                    }
                };
            }
            case 64: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        layers.callOnClick();
                    }
                };
            }
            case 70: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        // The bracket keys post the fixed messages 221 and 222 to Main.handler;
                        // what they do is decided where the handler processes them.
                        Main.handler.sendEmptyMessage(221);
                    }
                };
            }
            case 71: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        Main.handler.sendEmptyMessage(222);
                    }
                };
            }
            case 72: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        menu.callOnClick();
                    }
                };
            }
            case 73: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        // Escape first lets back() handle the key. Message 205 is posted only when
                        // back returns false.
                        if (!back(activity)) {
                            Main.handler.sendEmptyMessage(205);
                        }
                    }
                };
            }
            case 74: {
                return new KeyCommand.Action() {
                    @Override
                    public int id() {
                        return id;
                    }

                    @Override
                    public void fire() {
                        accept.callOnClick();
                    }
                };
            }
        }
        // Any id without a case gets null here, so callers have to expect a null action.
        return null;
    }

    @Override
    public int getContentId() {
        return R.layout.activity_main;
    }

    private class OrderBottomElement extends SimpleElement {
		@Override
		public int getId() {
			return 304;
		}

        @Override
        public int getResourceId() {
            return R.drawable.order_bottom;
        }

        @Override
		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// After the move, the tool switches to the brush (type 0) and the UI updates,
					// so the button states show the tool change before the popup closes.
					SelectionManager.moveToBottom();
					ToolManager.setToolType(0);
                    update(activity);
                    dismissPopup();
				}
            };
		}
		@Override
		public String getToolTip() {
			return Strings.get(R.string.order_bottom);
		}
    }

    private class OrderTopElement extends SimpleElement {
		@Override
		public int getId() {
			return 303;
		}

        @Override
        public int getResourceId() {
            return R.drawable.order_top;
        }


        @Override
		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same order as OrderBottomElement: move, switch to the brush, update, then
					// dismiss.
					SelectionManager.moveToTop();
					ToolManager.setToolType(0);
                    update(activity);
                    dismissPopup();
				}
            };
		}
		@Override
		public String getToolTip() {
			return Strings.get(R.string.order_top);
		}
    }

    private class SelectClearElement extends SimpleElement {
		@Override
		public int getId() {
			return 302;
		}

        @Override
        public int getResourceId() {
            return R.drawable.selection_clear2;
        }

        @Override
		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup closes before the selection is cleared. Invert and select-all
					// follow the same order.
					dismissPopup();
					SelectionManager.clear();
				}
            };
		}
		@Override
		public String getToolTip() {
			return Strings.get(R.string.clear);
		}
    }

    private class SelectInvertElement extends SimpleElement {
		@Override
		public int getId() {
			return 301;
		}

        @Override
        public int getResourceId() {
            return R.drawable.selection_invert3;
        }

        @Override
		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissPopup();
					SelectionManager.invert();
				}
            };
		}
		@Override
		public String getToolTip() {
			return Strings.get(R.string.invert);
		}
    }

    private class SelectAllElement extends SimpleElement {
		@Override
		public int getId() {
			return 300;
		}

        @Override
        public int getResourceId() {
            return R.drawable.selection_all2;
        }

        @Override
		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissPopup();
					SelectionManager.selectAll();
				}
            };
		}
		@Override
		public String getToolTip() {
			return Strings.get(R.string.select_all);
		}
    }

    private class LayerClearElement extends SimpleElement {
		@Override
		public int getId() {
			return 251;
		}

        @Override
        public int getResourceId() {
            return R.drawable.clear;
        }

        @Override
		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissPopup();
                    // Clears the currently selected layer, then posts message 2 to Main.handler.
                    LayersManager.clear(LayersManager.getSelected(), true);
					Main.handler.sendEmptyMessage(2);
				}
            };
		}
		@Override
		public String getToolTip() {
			return Strings.get(R.string.clear);
		}
    }

    private class OptionsPasteElement extends SimpleElement {
		@Override
		public int getId() {
			return 210;
		}

        @Override
        public int getResourceId() {
            return R.drawable.export;
        }

        @Override
		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // Unlike most options, this does not call dismissPopup. It pastes, updates the
                    // UI, then posts message 2.
                    SelectionManager.paste();
                    update(activity);
					Main.handler.sendEmptyMessage(2);
				}
            };
		}
		@Override
		public String getToolTip() {
			return Strings.get(R.string.paste);
		}
    }

    private class OptionsExportElement extends SimpleElement {
		@Override
		public int getId() {
			return 205;
		}

        @Override
        public int getResourceId() {
            return R.drawable.export;
        }

        @Override
		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissPopup();
					launchExportDialog(activity);
				}
            };
		}
		@Override
		public String getToolTip() {
			return Strings.get(R.string.export);
		}
    }

    private class OptionsShareElement extends SimpleElement {
		@Override
		public int getId() {
			return 204;
		}

        @Override
        public int getResourceId() {
            return R.drawable.share;
        }

        @Override
		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same demo gate as opening a file: demo users are prompted and nothing is
					// shared.
					if (PurchaseManager.isDemoUser()) {
						PurchaseManager.promptDemo(activity);
					} else {
						ExportManager.share(activity);
						dismissPopup();
					}
				}
            };
		}
		@Override
		public String getToolTip() {
			return Strings.get(R.string.share);
		}
    }

    private class OptionsImportElement extends SimpleElement {
		@Override
		public int getId() {
			return 203;
		}

        @Override
        public int getResourceId() {
            return R.drawable.image;
        }

        @Override
		public View.OnClickListener getOnClickListener(final Activity activity) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Gets the tapped view itself and runs before dismissPopup.
					ImageRetriever.showOptions(activity, v);
					dismissPopup();
				}
            };
		}
		@Override
		public String getToolTip() {
			return Strings.get(R.string.import_string);
		}
    }
}
