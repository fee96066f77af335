/*
 * Builds Android alert dialogs whose title, message, custom content and button row are assembled
 * by hand inside a single vertical layout, then handed to the platform builder. Setters only
 * record text, sizes, listeners and views in fields, and nothing is built until create(), which
 * lays out title, message, content and buttons in that order and keeps the resulting dialog in a
 * field. The show variants call create() and then resize or reposition the window. The static
 * def_style and def_anim_style are shared by every instance: def_style picks the theme at
 * construction time, while each instance's style field picks colours, sizes and whether buttons
 * are drawn here or by the platform.
 */
package com.cyratia.share.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Builder that must be configured first and then built with create() or one of the show methods;
 * getWindow() dereferences the stored dialog and so needs one of those calls first.
 */
public class MyDialogBuilder extends AlertDialog.Builder {
/*--------- STATIC METHODS AND FIELDS ------*/

	public static void setTheme(int theme) {
		// Linear search for the given theme resource id; for example,
		// setTheme(android.R.style.Theme_Holo_Light) stops at i=2 and sets def_style to 2, and an
		// id not in the table leaves def_style unchanged.
		int i=-1;
		while (++i<dialog_styles.length) if (dialog_styles[i]==theme) break;
		if (i<dialog_styles.length) def_style=i;
	}
	
	/**
	 * Style constants are indices into dialog_styles, not theme resource ids.
	 */
	public static int
		STYLE_TRADITIONAL	=0,
		STYLE_HOLO_DARK		=1,
		STYLE_HOLO_LIGHT	=2,
		STYLE_MATERIAL_DARK	=3, 
		STYLE_MATERIAL_LIGHT=4;
	public static int[] dialog_styles={
		0,
		android.R.style.Theme_Holo,
		android.R.style.Theme_Holo_Light,
		android.R.style.Theme_Material,
		android.R.style.Theme_Material_Light
	};

	/**
	 * An animation style of 0 means none was chosen; def_style is the index used by every builder
	 * constructed afterwards.
	 */
	public static int 
		def_anim_style=0, 
		def_style=STYLE_MATERIAL_DARK;
	
	/**
	 * No range check here: the value must be a valid index into dialog_styles, because mkctxt
	 * indexes the array with it.
	 */
	public static void setStyle(int style) { def_style=style; }
	public static int  getStyle() { return def_style; }

	public static void setGlobalTitleButtonLeft(int left) {} // no-op

	public static void setDefAnimationStyle(int anim_style) { def_anim_style=anim_style; }

/*------- DATEN DIE MAN NACHTRÄGLICHE ÄNDERN KANN -------*/

	private int anim_style=0, style;
	
	/**
	 * Custom content, replaced by each addView call and later measured and placed by create().
	 */
	private View view=null;
	/**
	 * Zero means no explicit colour, so create() falls back to black or white depending on the
	 * style.
	 */
	private int backgroundColor=0;
	
	private String msgText=null, titleText=null;
	/**
	 * A view set here takes precedence in create() over titleText and any title button.
	 */
	private View titleView=null;
	private TextView titleTextView=null;
	/**
	 * Set by create() only when the content is too tall; add_buttons reads it afterwards to choose
	 * its top margin.
	 */
	private ScrollView scrollView=null;
	private TextView msgView=null;
	private LinearLayout buttonLine=null;

	/**
	 * Text sizes are in scaled pixels, as TextView.setTextSize(float) interprets them; init()
	 * overwrites the title and message values per style.
	 */
	private int
		titleTextSize=23,
		titleTextTypeface=Typeface.NORMAL,
		msgTextColor=0xFF000000,
		msgTextSize=19,
		buttonTextSize=17,
		checkBoxTextSize=19,
		radioButtonTextSize=19;
	private boolean
		buttonTextBold=false;

	/**
	 * Button texts are stored only for the Holo styles, whose buttons add_buttons draws; for the
	 * other styles the platform builder receives them instead.
	 */
	private String neutralText=null, negativeText=null, positiveText=null, title_button_text=null;
	private int title_button_img=0;

	private Button neutralButton=null, negativeButton=null, positiveButton=null;
	private CharSequence[] items=null;
	
	/**
	 * When autoDismiss is true, each custom button closes the dialog after its listener has run.
	 */
	private boolean autoDismiss=true, titleSingleLine=false;

	private DialogInterface.OnShowListener onShowListener = null;
	private DialogInterface.OnClickListener
		neutralListener=null, negativeListener=null, positiveListener=null, titleButtonListener=null;
	
/*------- INTERNE DATEN (UND HILFSMETHODEN) --------*/
	
	private ShapeDrawable
		button_up, button_down;
	
	/**
	 * Screen size in pixels, read once in init(); it drives the scroll height limit and the window
	 * widths chosen in the show methods.
	 */
	private int screen_width, screen_height;
	
	private Context context;

	/**
	 * The dialog from the most recent create(); button handlers read it at click time.
	 */
	private AlertDialog dialog;

	// the theme is always taken from def_style
	private static Context mkctxt(Context context_p, int style) {
		// Static so that constructors can call it as the argument to super(), before any instance
		// method may run.
		return new ContextThemeWrapper(context_p, dialog_styles[def_style]);
	}
	
	/**
	 * Runs from every constructor right after super(), so the values it sets override the field
	 * initializers.
	 */
	private void init(Context context_p, String titelText, int style) {
		context=mkctxt(context_p, style);
		this.titleText=titelText;
		WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screen_width=size.x;
		screen_height=size.y;
		this.style=style;
		msgTextSize=19;
		// Material styles use a 20 sp bold title; Traditional and Holo use 23 sp normal.
		if (this.style!=STYLE_MATERIAL_LIGHT&&this.style!=STYLE_MATERIAL_DARK) {
			titleTextSize=23;
			titleTextTypeface=Typeface.NORMAL;
		}
		else {
			titleTextSize=20;
			titleTextTypeface=Typeface.BOLD;
		}
		// Message text is black on the light styles and a near-white translucent colour on dark
		// ones, matching the background that create() picks.
		if (this.style==STYLE_HOLO_LIGHT||this.style==STYLE_MATERIAL_LIGHT)
			msgTextColor=0xFF000000;
		else
			msgTextColor=0xEEEEEEEE;
		// button_up is a grey outline for idle buttons and button_down a solid blue fill for
		// pressed ones; all buttons built by newButton share these two drawables.
		button_up = new ShapeDrawable(new RectShape());
		if (this.style==STYLE_HOLO_LIGHT) 
			button_up.getPaint().setColor(0xFF999999);
		else
			button_up.getPaint().setColor(0xFF555555);
		button_up.getPaint().setStyle(Paint.Style.STROKE);
		button_up.getPaint().setStrokeWidth(2);
		button_down = new ShapeDrawable(new RectShape());
		button_down.getPaint().setColor(0xFF0099CC);
		button_down.getPaint().setStyle(Paint.Style.FILL);
		setCancelable(true);
	}

	@Override
	public Context getContext() { return context; }
	
	private int pix(float dp) {
		// Converts dp to pixels at densityDpi/160 and rounds by adding 0.5 before truncating; for
		// example, at densityDpi 240 the scale is 1.5 and pix(5) gives (int)(7.5+0.5)=8.
		final float scale = context.getResources().getDisplayMetrics().densityDpi / 160.0f;
		return (int) (dp * scale + 0.5);	
	}
	
/*-------- SUBCLASSING: FRÜHZEITIGER ZUGRIFF AUF VIEW --------*/
	
	public TextView getTitleView() { return titleTextView; }
	public View getView() { return view; }

	/**
	 * Wraps the view in a new vertical LinearLayout and stores that wrapper as the content,
	 * replacing any earlier content.
	 */
	public View addView(View _view) {
		LinearLayout l=new LinearLayout(context);
		l.setOrientation(LinearLayout.VERTICAL);
		l.addView(_view);
		view=l;
		return l;
	}
	
	/**
	 * Padding values are raw pixels, since they go straight to setPadding without pix().
	 */
	public View addView(View _view, int dl, int dt, int dr, int db) {
		LinearLayout l=new LinearLayout(context);
		l.setOrientation(LinearLayout.VERTICAL);
		l.setPadding(dl, dt, dr, db);
		l.addView(_view);
		view=l;
		return l;
	}
	
	public View addView(int layout_id) {
		LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null root means the layout_ attributes of the XML root are not applied.
		View v = inflater.inflate(layout_id, null);
		return addView(v);
	}
	
	/**
	 * Stores a ScrollView wrapper as the content; create() still measures it and may wrap it again
	 * if it is too tall.
	 */
	public View addScrollView(View _view) {
		ScrollView l=new ScrollView(context);
		LinearLayout.LayoutParams params = 	
			new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 
			ViewGroup.LayoutParams.WRAP_CONTENT, 
			1f);
		l.addView(_view);
		view=l;
		return l;
	}

	public void setBackgroundColor(int color) { backgroundColor=color; }

	public void setTitleView(View _titleView) { titleView=_titleView; }

	@Override
	public AlertDialog.Builder setTitle(CharSequence title) { 
		// A null title is ignored, and the title is never passed to the platform builder; create()
		// renders it as a custom title.
		if (title!=null) titleText=title.toString();
		return this;
	}
		
	@Override
	public AlertDialog.Builder setMessage(CharSequence message) {
		// Like the title, the message stays here and is drawn by addMessage rather than by the
		// platform builder.
		if (message!=null) msgText=message.toString(); 
		return this;
	}

	public void setTitleTextSize(int size) { titleTextSize=size; }
	public void setMessageTextSize(int size) { msgTextSize=size; }
	public void setButtonTextSize(int size) { buttonTextSize=size; }
	public void setButtonTextBold(boolean bold) { buttonTextBold=bold; }
	public void setCheckBoxTextSize(int size) { checkBoxTextSize=size; }
	public void setRadioButtonTextSize(int size) { radioButtonTextSize=size; }
	public void setMessageTextColor(int color) { msgTextColor=color; }

	@Override
	public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) { 
		// Recording the items makes addMessage treat the dialog as non-plain, so tapping the
		// message will not dismiss it.
		this.items=items;
		super.setItems(items, listener);
		return this;
	}
	
	public void setAnimationStyle(int style) { anim_style=style; }
	
	public void setOnShowListener(DialogInterface.OnShowListener listener) { this.onShowListener=listener; }

	public void setNegativeButton(CharSequence text) { setNegativeButton(text,null); }
	
	public MyDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		// In Holo styles text must not be null, because it is converted with toString() right
		// away.
		if (style==STYLE_HOLO_LIGHT||style==STYLE_HOLO_DARK) {
			negativeText=text.toString();
			negativeListener=listener;
		}
		else
			super.setNegativeButton(text, listener);
		return this;
	}

	public void setPositiveButton(CharSequence text) { setPositiveButton(text,null); }

	public MyDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		if (style==STYLE_HOLO_LIGHT||style==STYLE_HOLO_DARK) {
			positiveText=text.toString();
			positiveListener=listener;
		}
		else
			super.setPositiveButton(text, listener);
		return this;
	}

	public void setNeutralButton(CharSequence text) { setNeutralButton(text,null); }
	
	public MyDialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
		if (style==STYLE_HOLO_LIGHT||style==STYLE_HOLO_DARK) {
			neutralText=text.toString();
			neutralListener=listener;
		}
		else
			super.setNeutralButton(text, listener);
		return this;
	}
	
	public MyDialogBuilder setTitleButtonLeft(int left, DialogInterface.OnClickListener listener) {  
		return this; 
	}
	
	public MyDialogBuilder setTitleButton(CharSequence text, DialogInterface.OnClickListener listener) {
			// Text and image title buttons exclude each other; whichever setter is called last
			// wins.
			title_button_text=text.toString();
			title_button_img=0;
			titleButtonListener=listener;
			return this;
	}

	public MyDialogBuilder setTitleButton(int img, DialogInterface.OnClickListener listener) {
			title_button_text=null;
			title_button_img=img;
			titleButtonListener=listener;
		return this;
	}

	/**
	 * Hooks for subclasses: onTitleClick does nothing by default, and onTitleTouch returns false
	 * so the title's click still fires.
	 */
	public void onTitleClick(View _view) { }
	
	public boolean onTitleTouch(View _view, MotionEvent event) { return false; }
	
	public void setOnTitleClickListener(View.OnClickListener listener) { }
		
	public Button newButton(String text) { return newButton(text,false); }

	/**
	 * A title button is flat and grey with text 1.4 times buttonTextSize (17 gives 23.8 sp); a
	 * normal button gets the outline drawable.
	 */
	public Button newButton(String text, final boolean title) {
		Button b=new Button(context);
		b.setSingleLine(true);
		b.setText(text);
		if (title) {
			b.setPadding(0, 0, 0, 0);
			b.setBackground(null);
			b.setTextSize(buttonTextSize*1.4f);
			b.setTextColor(0xFFA0A0A0);
		}
		else {
			b.setTextSize(buttonTextSize);
			b.setBackground(button_up);
			if (buttonTextBold) b.setTypeface(null, Typeface.BOLD);
			
		}	
		
		b.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View _view, MotionEvent event) {
				Button b=(Button) _view;
				// While pressed, the button shows the blue fill and white text; on release it gets
				// back a darker grey text with no background as a title button, or black text with
				// the outline otherwise.
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					b.setBackground(button_down);
					b.setTextColor(0xFFFFFFFF);
				}	
				if (event.getAction()==MotionEvent.ACTION_UP) {
					if (title) {
						b.setTextColor(0xFF606060);
						b.setBackground(null);
					}
					else {
						b.setTextColor(0xFF000000);
						b.setBackground(button_up);
					}	
				}	
				// never consume the event, so the click still gets through
				return false;
			}
		});
	
		return b;
	}

	/**
	 * Lays out the negative, neutral and positive buttons in that order from left to right;
	 * create() calls this only when a negative or positive text exists.
	 */
	private void add_buttons(LinearLayout main_layout) {
		final LinearLayout buttonLayout=new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		if (negativeText!=null) {
			negativeButton=newButton(negativeText);
			negativeButton.setOnClickListener(new View.OnClickListener() { public void onClick(View _view) {
					// Every custom button passes which=1 to its listener, so listeners cannot tell
					// the buttons apart by that argument; the isShowing check lets a listener
					// dismiss the dialog itself first.
					if (negativeListener!=null) negativeListener.onClick(dialog, 1);
					if (dialog.isShowing() && autoDismiss) dialog.dismiss();
				}
			});
			// Equal weights of 1 split the row width evenly among the buttons present.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1f
			);
			// A margin of -1 pixel shifts the button left so its outline overlaps that of its
			// neighbour.
			params.leftMargin=-1;
			buttonLayout.addView(negativeButton, params);
		}
		if (neutralText!=null) {
			neutralButton=newButton(neutralText);
			neutralButton.setOnClickListener(new View.OnClickListener() { public void onClick(View _view) {
					if (neutralListener!=null) neutralListener.onClick(dialog, 1);
					if (dialog.isShowing() && autoDismiss) dialog.dismiss();
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1f
			);
			params.rightMargin=0;
			buttonLayout.addView(neutralButton, params);
		}
		if (positiveText!=null) {
			positiveButton=newButton(positiveText);
			positiveButton.setOnClickListener(new View.OnClickListener() { public void onClick(View _view) {
					if (positiveListener!=null) positiveListener.onClick(dialog, 1);
					if (dialog.isShowing() && autoDismiss) dialog.dismiss();
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1f
			);
			params.leftMargin=-1;
			buttonLayout.addView(positiveButton, params);
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		// smaller gap when the content is scrolled
		if (scrollView!=null)
			params.topMargin=3;
		else
		 	params.topMargin=15;
		// Both margins are raw pixels, not converted with pix().
		params.bottomMargin=0;
		
		main_layout.addView(buttonLayout, params);
	}
	
	public void addMessage(LinearLayout ll, String msg_str) {
		msgView=new TextView(context);
		boolean plain=true;
		// A dialog is plain when it has no custom view, no items and no negative or positive
		// button; only plain dialogs in non-Traditional styles get the tap-to-dismiss behaviour.
		if (view!=null||items!=null||negativeText!=null||positiveText!=null) plain=false;
		if (style==STYLE_TRADITIONAL)
			msgView.setPadding(pix(10f), pix(5f), 0, pix(15f));
		else if (plain) {
			// a message-only dialog is dismissed by tapping the message
			final ShapeDrawable background = new ShapeDrawable(new RectShape());
			background.getPaint().setColor(0xFF0099CC);
			background.getPaint().setStyle(Paint.Style.FILL);
			msgView.setPadding(pix(10f), pix(8f), pix(10f), pix(12f));
			// Any touch action paints the message blue with white text, and nothing resets it
			// afterwards.
			msgView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View _view, MotionEvent event) {
					TextView b=(TextView) _view;
					b.setBackground(background);
					b.setTextColor(0xFFFFFFFF);
					return false;
				}
			});
			msgView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The dialog comes from the view tag that create() sets after super.create(),
					// so this works only on messages built by create().
					AlertDialog dialog=(AlertDialog) v.getTag();
					dialog.dismiss();
				}
			});
		}
		else 
			msgView.setPadding(pix(10f), pix(8f), pix(10f), 0);
		msgView.setTextSize(msgTextSize);
		msgView.setTextColor(msgTextColor);
		// cut long messages at a sentence end or word boundary
		if (msg_str.length()>500) {
			// Scans back from the end down to index 400 for the last '.', then for the last space,
			// and cuts just after it, or at 500 characters if neither is found; for example, a
			// 600-character text whose last '.' sits at 550 keeps 551 characters, and one ending
			// in '.' keeps every character.
			int i=msg_str.length()-1;
			while (i>=400 && msg_str.charAt(i)!='.') --i;
			if (i<400) {
				i=msg_str.length()-1;
				while (i>=400 && msg_str.charAt(i)!=' ') --i;
				if (i<400) i=499;
			}
			msg_str=msg_str.substring(0,i+1);
		} 
		msgView.setText(msg_str); 
		ll.addView(msgView);
	}
	
    /**
     * Builds the title from the titleText field; in the Traditional style it is white on a dark
     * grey bar, while the other styles only set a text colour.
     */
    public TextView titleTextView(final String text) {
		TextView t = new TextView(context);
		t.setSingleLine(titleSingleLine);
		t.setPadding(pix(10),pix(8),pix(10),pix(6));
        t.setClickable(true);
        t.setTextSize(titleTextSize);
        t.setTypeface(null, titleTextTypeface);
		if (style==STYLE_TRADITIONAL) {
			t.setBackgroundColor(0xFF333333);
			t.setTextColor(0xFFFFFFFF);
		}
		if (style==STYLE_HOLO_DARK) 
            t.setTextColor(0xFF00DDFF);
		if (style==STYLE_HOLO_LIGHT) 
            t.setTextColor(0xFF0099CC);
		if (style==STYLE_MATERIAL_DARK) 
            t.setTextColor(0xFFFFFFFF);
		if (style==STYLE_MATERIAL_LIGHT) 
            t.setTextColor(0xFF000000);
		t.setText(titleText);
        // Touch and click events are forwarded to the overridable onTitleTouch and onTitleClick
        // hooks.
        t.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View _view, MotionEvent event) { 
				return onTitleTouch(_view, event); 
			}
        });
        t.setOnClickListener(new View.OnClickListener() {
			public void onClick(View _view) {
				onTitleClick(view);
			}
        });
		return t;
	}
	
/*------- DIE ÜBLICHEN (U.A. ÜBERLAGERTEN) "ALERTDIALOG"-METHODEN ------*/
	
	@SuppressWarnings("deprecation")
	@Override public AlertDialog create() {
			View titleView_ = this.titleView;
			if (titleView_!=null) setCustomTitle(titleView_);
			else if (titleText!=null) {
				this.titleTextView=titleTextView(titleText);
				// Without a title button the text view alone becomes the title; with one, a
				// horizontal row gives the title weight 1 and the button only its natural size.
				if (title_button_text==null&&title_button_img==0) {
					this.titleView=titleTextView;
				}
				else {
					View button=null;
					if (title_button_text!=null) {
						button = newButton(title_button_text,true);
					}
					// If an image is set it replaces the text button; the two setters never leave
					// both set.
					if (title_button_img!=0) {
						ImageButton b=new ImageButton(context);
						b.setImageResource(title_button_img);
						b.setBackgroundColor(0);
						button=b;
					}
					button.setOnClickListener(new View.OnClickListener() { 
						public void onClick(View _view) {
							if (titleButtonListener!=null)
								titleButtonListener.onClick(dialog, 1);
						}
					});
					LinearLayout ll=new LinearLayout(context);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT,
						1f
					);
					ll.addView(titleTextView,params);
					params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT
					);
					ll.addView(button,params);
					titleView=ll;
				}
				setCustomTitle(titleView);
			}
		LinearLayout main_layout = new LinearLayout(context);
		main_layout.setOrientation(LinearLayout.VERTICAL);
		// An explicit background colour wins; otherwise Traditional and the dark styles get black
		// and the light styles white.
		if (backgroundColor != 0) main_layout.setBackgroundColor(backgroundColor);
		else if (style!=STYLE_HOLO_LIGHT&&style!=STYLE_MATERIAL_LIGHT)
			main_layout.setBackgroundColor(0xFF000000);
		else
			main_layout.setBackgroundColor(0xFFFFFFFF);
		// The order of these steps fixes the vertical order of message, content and buttons, and
		// scrollView must be decided before add_buttons reads it.
		if (msgText!=null) addMessage(main_layout, msgText);
		if (view!=null) {
			// wrap the view in a scroll view if it does not fit on the screen
			view.measure(0,0);
			// measure(0,0) passes unspecified specs, so the view reports its full natural height.
			int view_height=view.getMeasuredHeight();
			// Available height is the screen height minus 100 dp, minus the message, minus 70 dp
			// when buttons are present; for example, 1920 px at a scale of 3 with a 200 px message
			// and buttons gives 1920-300-200-210=1210, so a 1500 px view is placed in a 1210 px
			// scroll view.
			int avail_height=screen_height-pix(100);
			if (msgView!=null) {
				msgView.measure(0,0);
				avail_height -= msgView.getMeasuredHeight();
			}
			if (negativeText!=null||positiveText!=null) avail_height-=pix(70);
			if (view_height<=avail_height) {
				main_layout.addView(view);
				scrollView=null;
			}	
			else {
				scrollView = new ScrollView(context);
				scrollView.setPadding(0,0,0,0);
				scrollView.addView(view);
				main_layout.addView(scrollView);
				// The layout params come from addView, which has already attached default params
				// to the scroll view.
				ViewGroup.LayoutParams layoutParams=scrollView.getLayoutParams();
				layoutParams.height=avail_height;
				scrollView.setLayoutParams(layoutParams);
			}	
		}
		if (negativeText!=null||positiveText!=null) add_buttons(main_layout);
		// With no children, no custom view is set, so the platform builder's own content, such as
		// items, is shown instead.
		if (main_layout.getChildCount()>0)
			super.setView(main_layout);
		dialog=super.create();
		if (msgView!=null) msgView.setTag(dialog);
		// Clearing this flag stops the screen behind the dialog from being darkened.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		if (this.onShowListener!=null) dialog.setOnShowListener(this.onShowListener);
		return dialog;
    }
	
	/**
	 * Returns null until create() or a show method has run.
	 */
	public ListView getListView() { return dialog==null?null:dialog.getListView(); }
	
	public Window getWindow() { return dialog.getWindow(); }
	
	@Override
	public AlertDialog show() {
		dialog=create();
		dialog.show();
		return dialog;
	}
	
	public AlertDialog show(float fraction) {
		dialog=create();
		dialog.show();
		// The width is a fraction of the screen width taken at construction; for example, 0.9 on a
		// 1080 px screen gives 972 px, with the height left to wrap its content.
		int width=(int) (fraction * screen_width);
	    dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The builder's own animation style takes precedence over the shared default, and neither
		// is applied when both are 0.
		if (anim_style!=0)
			dialog.getWindow().getAttributes().windowAnimations=anim_style;
		else if (MyDialogBuilder.def_anim_style!=0)
			dialog.getWindow().getAttributes().windowAnimations=MyDialogBuilder.def_anim_style;
		return dialog;
	}
	
	public AlertDialog show_menu() {
		dialog=create();
		dialog.show();
		// 85% of the screen width, for example 918 px on a 1080 px screen, anchored top-right with
		// a vertical margin of 6% of the screen.
		int width=(int) (screen_width * .85f);
	    dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
	    dialog.getWindow().getAttributes().horizontalMargin=0.f;
	    dialog.getWindow().getAttributes().verticalMargin=.06f;
	    dialog.getWindow().setGravity(Gravity.TOP|Gravity.RIGHT);
		return dialog;
	}
	
	public AlertDialog show_fullscreen() {
		dialog=create();
		dialog.show();
		WindowManager.LayoutParams attrs=dialog.getWindow().getAttributes();
		attrs.width=WindowManager.LayoutParams.MATCH_PARENT;
		attrs.height=WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(attrs);
		// Strips the wrapper padding so the content reaches the window edges.
		if (this.view!=null)
			this.view.setPadding(0,0,0,0);
		return dialog;
	}

	public void setButtonDrawable(CheckBox cb) {
		// Only the Holo styles swap in the system check box drawable, whose id is looked up by
		// name in the "android" package at run time.
		if (style==STYLE_HOLO_LIGHT||style==STYLE_HOLO_DARK)
			// system drawable from the "android" package
			cb.setButtonDrawable(context.getResources().getIdentifier("btn_check", "drawable", "android"));
	}
	
	public void setButtonDrawable(RadioButton rb) {
		if (style==STYLE_HOLO_LIGHT||style==STYLE_HOLO_DARK)
			rb.setButtonDrawable(context.getResources().getIdentifier("btn_radio", "drawable", "android"));
	}
	
	public CheckBox newCheckBox() {
		CheckBox checkBox = new CheckBox(context);
		checkBox.setTextSize(checkBoxTextSize);
		// Padding is given in dp and converted to pixels with pix().
		checkBox.setPadding(pix(0),pix(2),pix(0),pix(7));
		setButtonDrawable(checkBox);
		return checkBox;
	}

	public RadioButton newRadioButton() {
		RadioButton radioButton = new RadioButton(context);
		radioButton.setTextSize(radioButtonTextSize);
		radioButton.setPadding(pix(0),pix(2),pix(0),pix(7));
		setButtonDrawable(radioButton);
		return radioButton;
	}

	public CheckBox findCheckBox(int id) {
		if (view==null) return null;
		// Searches only within the custom content; it returns null when there is no content or no
		// match, and the cast throws if the id belongs to another view type.
		CheckBox cb=(CheckBox) view.findViewById(id);
		if (cb!=null) setButtonDrawable(cb);
		return cb;
	}
	
	public RadioButton findRadioButton(int id) {
		if (view==null) return null;
		RadioButton rb = (RadioButton) view.findViewById(id);
		if (rb!=null) setButtonDrawable(rb);
		return rb;
	}

	public TextView newBoxTextView(int color_) {
		TextView t = new TextView(context);
		// Square corners and a 1 dp dark grey border around a fill of the given colour.
		GradientDrawable bg=new GradientDrawable();
		bg.setCornerRadius(0);
		bg.setColor(color_);
		int pix=pix(1);
		bg.setStroke(pix, 0xFF333333);
		t.setBackground(bg);
		t.setTextSize(16.0f);
		return t;
	}

	public TextView newTextView() { 
		TextView t = new TextView(context);
		t.setTextSize(16.0f);
		return t;
	};
	
	public EditText newEditText() { 
		EditText t = new EditText(context);
		t.setTextSize(17.0f);
		return t; 
	}
	
	public ListView newListView() { 
		ListView lv = new ListView(context);
		return lv; 
	}
	
	public SeekBar newSeekBar() { 
		SeekBar sb = new SeekBar(context);
		return sb; 
	}
	
	public ProgressBar newProgressBar() {
		ProgressBar pb = new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);
		// The red rounded bar is clipped from the left, so its visible width follows the progress
		// level; the background is transparent with a 1 px black outline.
		GradientDrawable dr=new GradientDrawable();
		dr.setColor(0xFFAA0000);
		dr.setCornerRadius(pix(8.0f));
		pb.setProgressDrawable(new ClipDrawable(dr,Gravity.LEFT,ClipDrawable.HORIZONTAL));
		dr=new GradientDrawable();
		dr.setColor(0);
		dr.setCornerRadius(pix(8.0f));
		dr.setStroke(1,0xff000000);
		pb.setBackground(dr);
		return pb;
	}
	
	public void setAutoDismiss(boolean b) { autoDismiss=b; }
	
	public void setTitleSingleLine(boolean b) { titleSingleLine=b; }

	/**
	 * Both isShowing and dismiss do nothing before a dialog has been created.
	 */
	public boolean isShowing() { return (dialog==null)?false:dialog.isShowing(); }
	
	public void dismiss() { 
		if (dialog==null) return;
		@SuppressWarnings("deprecation")
		boolean b=dialog.isShowing();
		if (!b) return;
		dialog.dismiss(); 
	}

/*------- CONSTRUCTORS ------*/
	
	@SuppressWarnings("deprecation")
	public MyDialogBuilder(Context context) {
		// The theme comes from the current def_style; the style field written here is overwritten
		// by init() with check_style_.
		super(MyDialogBuilder.mkctxt(context,def_style));
		style=MyDialogBuilder.def_style;
		int check_style_=style;
		init(context,null,check_style_);
	}

	public MyDialogBuilder(Context context, int check_style_) {
		// The check_style_ argument controls only layout and colour choices, since mkctxt takes
		// the theme from def_style.
		super(MyDialogBuilder.mkctxt(context,check_style_));
		this.style=MyDialogBuilder.def_style;
		init(context,null,check_style_);
	}

	public MyDialogBuilder(Context context, String titelText) {
		super(MyDialogBuilder.mkctxt(context,MyDialogBuilder.def_style));
		style=MyDialogBuilder.def_style;
		int check_style_=MyDialogBuilder.def_style;
		init(context, titelText,check_style_);
	}

	public MyDialogBuilder(Context context, String titelText, int check_style_) {
		super(MyDialogBuilder.mkctxt(context,check_style_));
		style=MyDialogBuilder.def_style;
		init(context, titelText, check_style_);
	}

}
