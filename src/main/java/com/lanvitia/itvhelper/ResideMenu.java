/*
 * Shows a side menu placed in the decor view behind the activity's content and revealed by sliding
 * that content to the right. attachTo must run before open, close or any touch, since it sets the
 * activity, gesture detector, ignored-view list and both animators. A horizontal fling that starts
 * near the content's visible left edge opens or closes the menu. The animator listener enables the
 * menu list only once opening has finished, disables it when closing starts, and notifies a
 * ResideMenuListener. Rows come from a fixed MenuItem array in which tag entries are unclickable
 * section headers.
 */
package com.lanvitia.itvhelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class ResideMenu extends FrameLayout implements GestureDetector.OnGestureListener, View.OnClickListener {
	/**
	 * background
	 */
	private ImageView background;
	/**
	 * the activity that view attach to
	 */
	private Activity activity;
	/**
	 * the DecorView of current activity
	 */
	private ViewGroup decorView;
	/**
	 * the viewGroup of the activity
	 */
	private ViewGroup contentView;
	/**
	 * the listView used to place menu items.
	 */
	private ListView menuList;
	/**
	 * the gesture detector.
	 */
	private GestureDetector gestureDetector;
	/**
	 * the flag of menu open status.
	 */
	private boolean isOpen;
	/**
	 * indicate whether current view can be scrolled.
	 */
	private boolean scrollable = true;
	/**
	 * Filled once by getScreenWidth and reused afterwards.
	 */
	private DisplayMetrics metrics = new DisplayMetrics();
	/**
	 * X position of the content's left edge: 0 when shut, screen width minus the strip once open;
	 * onDown measures touches from it.
	 */
	private float openOffset = 0.0F;
	private boolean metricsReady = false;
	private ImageView settingsButton;
	private ImageView feedbackButton;

	/**
	 * the view and it's children who do not want to intercept touch events.
	 */
	private List<View> ignoredViews;
	private ResideMenuListener menuListener;
	private MenuItem[] menuItems = null;

	final String tag = "ResideMenu";
	private final float offsetDp = 60;
	private boolean touchStarted = false;
	/**
	 * Width in dp of the content strip left visible when open, which is also the zone where a
	 * fling may start.
	 */
	private final float widthDp = 60;
	private AnimatorSet openAnimator;
	private AnimatorSet closeAnimator;

	public ResideMenu(Context context, MenuItem[] menuItems) {
		super(context);
		this.menuItems = menuItems;
		((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.residemenu, this);

		background = (ImageView) findViewById(R.id.iv_background);
		menuList = (ListView) findViewById(R.id.MenuList);
		MenuAdapter adapter = new MenuAdapter(context);
		menuList.setAdapter(adapter);
		// Shut at first: the list beneath the content takes no touch until the menu opens.
		menuList.setEnabled(false);
		settingsButton = (ImageView) findViewById(R.id.imageView2);
		settingsButton.setOnClickListener(this);
		feedbackButton = (ImageView) findViewById(R.id.imageView3);
		feedbackButton.setOnClickListener(this);
	}

	/**
	 * Converts widthDp to pixels, rounded to nearest: density 2.0 gives 120.5, cast to 120;
	 * density 1.5 gives 90.5, cast to 90. Needs attachTo to have set activity.
	 */
	private int dpToPx() {
		float offsetPixel = widthDp * activity.getResources().getDisplayMetrics().density;
		return (int) (offsetPixel + 0.5f);
	}

	public void attachTo(Activity activity) {
		this.activity = activity;
		gestureDetector = new GestureDetector(this);
		ignoredViews = new ArrayList<View>();
		decorView = (ViewGroup) activity.getWindow().getDecorView();
		// The content is the decor view's first child; adding this view at index 0 draws the menu
		// beneath it, visible only where the content slides away.
		contentView = (ViewGroup) decorView.getChildAt(0);
		decorView.addView(this, 0);
		// Example: a 1080 px wide screen at density 3 keeps a 180 px strip, so the open target is
		// 900.
		float targetTranslationX = getScreenWidth() - dpToPx();
		// Built once and reused; each animates translationX from its current value to the target,
		// so either can start mid-slide.
		closeAnimator = createSlideAnimation(contentView, 0);
		openAnimator = createSlideAnimation(contentView, targetTranslationX);
		openAnimator.addListener(animatorListener);
		closeAnimator.addListener(animatorListener);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		if (menuList != null) {
			menuList.setOnItemClickListener(listener);
		}
	}

	public void setBackground() {
		background.setImageResource(R.color.background1);
	}

	public static interface ResideMenuListener {

		/**
		 * called when the menu opens.
		 */
		public void onOpened();

		/**
		 * called when the menu closes.
		 */
		public void onClosed();
	}

	public void setMenuListener(ResideMenuListener menuListener) {
		this.menuListener = menuListener;
	}

	/**
	 * Show the menu.
	 */
	public void open() {
		isOpen = true;
		int paddingLeft = contentView.getPaddingLeft();
		int paddingTop = contentView.getPaddingTop();
		int paddingRight = contentView.getPaddingRight();
		int paddingBottom = contentView.getPaddingBottom();
		// Copies the content's padding so the menu sits inside the same insets.
		setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		openAnimator.start();
		// openOffset changes as the animation starts, not when it ends.
		openOffset = getScreenWidth() - dpToPx();
	}

	/**
	 * Close the menu.
	 */
	public void close() {
		isOpen = false;
		closeAnimator.start();
		openOffset = 0.0F;
	}

	// -----------------------------------------------------------------------------
	// Animation
	// -----------------------------------------------------------------------------

	private static AnimatorSet createSlideAnimation(View view, float targetTranslationX) {

		AnimatorSet animation = new AnimatorSet();
		animation.playTogether(new Animator[] { ObjectAnimator.ofFloat(view, "translationX", new float[] { targetTranslationX }) });
		animation.setDuration(250L);

		return animation;
	}

	/**
	 * @param view
	 *            : ignored view
	 */

	public void addIgnoredView(View view) {
		ignoredViews.add(view);
	}

	/**
	 * clear the ignored view list.
	 */

	public void clearIgnoredViews() {
		ignoredViews.clear();
	}

	/**
	 * whether the motion event lies inside a view of the ignored view list.
	 */
	private boolean isInIgnoredView(MotionEvent ev) {
		Rect rect = new Rect();
		for (View v : ignoredViews) {
			v.getGlobalVisibleRect(rect);
			if (rect.contains((int) ev.getX(), (int) ev.getY()))
				return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;

		// Touches that reach the menu itself drive the gesture detector.
		handled |= gestureDetector.onTouchEvent(ev);
		return handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Feeding the detector here lets flings over child views count, while the default return
		// still leaves the events with those children.
		gestureDetector.onTouchEvent(ev);

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		touchStarted = true;
		if (isInIgnoredView(e))
			touchStarted = false;
		// Example with a 180 px strip: shut, a down at x = 150 starts a drag and x = 200 does not;
		// open at 900, any x up to 1080 passes.
		if (e.getX() - openOffset > dpToPx())
			touchStarted = false;

		return touchStarted;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (isInIgnoredView(e1) || isInIgnoredView(e2))
			return false;

		int dx = (int) (e2.getX() - e1.getX());
		int dy = (int) (e2.getY() - e1.getY());
		int width = getScreenWidth();

		if (Math.abs(dx) < Math.abs(dy)) // vertical gesture
			return false;
		// Example: on a 1080 px screen a fling must move at least 108 px sideways.
		if (Math.abs(dx) < width * 0.1) // small gesture
			return false;
		if (touchStarted) {
			// Right opens only when shut, left closes only when open; touchStarted is reset so
			// each fling needs a fresh qualifying down.
			if (dx > 0 && !isOpen) {
				open();
			} else if (dx < 0 && isOpen) {
				close();
			}
		}
		touchStarted = false;
		scrollable = false;
		return false;
	}

	private int getScreenWidth() {

		if (!metricsReady) {
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			metricsReady = true;
		}
		return metrics.widthPixels;
	}

	/**
	 * the adapter for the menu items.
	 */
	private final class MenuAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MenuAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return menuItems.length;
		}

		@Override
		public Object getItem(int position) {
			return menuItems[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Tag entries report disabled, so section headers take no clicks.
			MenuItem item = menuItems[position];
			return !item.isTag;
		}

		/**
		 * convertView is not reused; each call inflates a fresh row with the layout matching the
		 * entry kind.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret;
			MenuItem item = menuItems[position];
			if (item.isTag) {
				ret = inflater.inflate(R.layout.menulist_tag, null);
				TextView title = (TextView) ret.findViewById(R.id.TagName);
				title.setText(item.title);
			} else {
				ret = inflater.inflate(R.layout.menulist_menu, null);
				ImageView icon = (ImageView) ret.findViewById(R.id.MenuIcon);
				icon.setImageResource(item.iconRes);
				TextView title = (TextView) ret.findViewById(R.id.MenuName);
				title.setText(item.title);
			}

			return ret;
		}

	}

	/**
	 * a menu entry, either a section tag or a menu item.
	 */
	public static final class MenuItem {
		/**
		 * isTag picks the header layout, where iconRes is ignored; tag carries caller data for the
		 * click listener.
		 */
		public boolean isTag;
		public String title;
		public int iconRes;
		public Object tag;

		public MenuItem(int iconRes, String title, boolean isTag, Object tag) {
			this.iconRes = iconRes;
			this.title = title;
			this.isTag = isTag;
			this.tag = tag;
		}

	}

	@Override
	public void onClick(View view) {
		if (activity != null) {
			Intent intent = new Intent();
			if (view == settingsButton) {
				intent.setClass(activity, ActivitySettings.class);
				activity.startActivity(intent);
			} else if (view == feedbackButton) {
				intent.setClass(activity, ActivityFeedBack.class);
				activity.startActivity(intent);
			}
		}
	}

	/**
	 * Shared by both animators; open and close set isOpen before starting, so it tells the
	 * direction. Opening calls onOpened at start and enables the list at end; closing disables the
	 * list at start and calls onClosed at end, so the list is touchable only when fully open.
	 */
	private Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {

		@Override
		public void onAnimationStart(Animator animator) {
			if (isOpen) {
				if (menuListener != null) {
					menuListener.onOpened();
				}
			} else {
				menuList.setEnabled(false);
			}
		}

		@Override
		public void onAnimationEnd(Animator animator) {
			if (!isOpen) {
				if (menuListener != null) {
					menuListener.onClosed();
				}
			} else {
				menuList.setEnabled(true);
			}
		}
	};
}
