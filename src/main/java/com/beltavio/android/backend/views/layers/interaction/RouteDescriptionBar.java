/*
 * Shows the active route as a swipeable strip of titles, one page per route point, with buttons
 * that clear the route or jump back to its start. setRouteDetails stores the points and their
 * endpoints, then installs a new RoutePointsPagerAdapter built from a copy of the list. The
 * adapter titles the first page "Start", the last page with the destination label and every other
 * page ">". Each title lookup also moves the map to the point on the pager's current page, so the
 * map follows the strip. The host context must be a BELTAVIONavigationActivity, whose view
 * controller does all map moves.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.utils.Coordinate;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.uibase.R;

import java.util.ArrayList;
import java.util.List;

public class RouteDescriptionBar extends PopupView implements LbsLayer {
	
	/**
	 * Title of the last pager page, set by setRouteDetails.
	 */
	private String routeDestinationLabel;

	/**
	 * Points of the current route; setRouteDetails stores the caller's list itself, while the
	 * adapter keeps its own copy.
	 */
	private List<PathPoint> routePoints;
	
	/** Controller of map views. */
	private BELTAVIONavigationActivity lbsController = null;
	
	/** Flag set to true, if the overlay is visible. */
	private boolean isVisible = true;
	
	/**
	 * Child views from xml layout.
	 */
	private ViewPager routeStripViewPager;

	/**
	 * The route start point. First point of routePoints array.
	 */
	private Coordinate start = null;
	
	/**
	 * The route destination point. Last point of routePoints array.
	 */
	private Coordinate destination = null;

	public RouteDescriptionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an BELTAVIONavigationActivity, or this cast throws when the view is
		// inflated.
		lbsController = (BELTAVIONavigationActivity)context;
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(R.layout.route_description_bar, null));
		createControls(context, attrs);
		// The bar draws nothing itself, which matches the empty drawLayer; only the inflated
		// children render.
		setWillNotDraw(true);
	}
	
	private void createControls(Context context, AttributeSet attrs) {	
		
		routeStripViewPager = (ViewPager) findViewById(R.id.titleStripViewPager);
		PagerTabStrip pagerStrip = (PagerTabStrip) findViewById(R.id.tabStrip);
		pagerStrip.setDrawFullUnderline(true);
		pagerStrip.setTabIndicatorColor(AndroidTaskProvider.getColorResource(R.color.route_track_color));
		
		Button clearTrack = (Button)findViewById(R.id.clearActiveRouteBtn);
		
		clearTrack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				lbsController.getViewController().clearRoute();
			}
		});
		
		Button showRoute = (Button)findViewById(R.id.showRoute);
		
		showRoute.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Moves the map to the route start and resets the pager to page 0, so the strip
				// and the map show the same point.
				lbsController.getViewController().scrollToCoordinateSmooth(start);
				routeStripViewPager.setCurrentItem(0);
			}
		});
	}
	
	private class RoutePointsPagerAdapter extends PagerAdapter {
		
		private List<PathPoint> routePoints = new ArrayList<PathPoint>();
		
		/**
		 * Copying means later changes to the caller's list do not change the page count the pager
		 * was given.
		 */
		public RoutePointsPagerAdapter(List<PathPoint> routePoints)
		{
			this.routePoints.clear();
			this.routePoints.addAll(routePoints);
			// Requests the destination page; with three points that is index 2.
			routeStripViewPager.setCurrentItem(routePoints.size() -1);
		}
		
		public int getCount() {
			return routePoints.size();
		}
		
		@Override
		public CharSequence getPageTitle(int position)
		{
			// Every title request scrolls the map to the point on the pager's current page,
			// whichever position is being titled.
			PathPoint currentPoint = routePoints.get(routeStripViewPager.getCurrentItem());
			Coordinate currentPointCoord = currentPoint.getCoordinate();
			lbsController.getViewController().scrollToCoordinateSmooth(currentPointCoord);
			
			// With a single point, position 0 is both first and last and gets "Start", because
			// this check runs first.
			if (position == 0)
			{
				return "Start";
			}
			else if(position == routePoints.size()-1)
			{
				return routeDestinationLabel;
			}
			else
				return ">";
		}
		
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Each page is an empty placeholder view; the visible content is the title strip.
			View v = new View(container.getContext());
			return v;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View) view);
		}
		
		public boolean isViewFromObject(View view, Object obj) {
			// Identity works because instantiateItem returns the page view itself as the page key.
			return view == obj;
		}
	}
	
	/**
	 * Sets new route details after next routing request.
	 * 
	 * @param routePoints
	 *            route points to destination
	 * @param routeDestinationLabel
	 *            destination label
	 */

	public void setRouteDetails(final List<PathPoint> routePoints, final String routeDestinationLabel) {
		
		this.routePoints = routePoints;
		// routePoints must not be empty, since get(0) throws on an empty list; with one point,
		// start and destination are the same coordinate.
		start = this.routePoints.get(0).getCoordinate();
		destination = this.routePoints.get(routePoints.size() - 1).getCoordinate();
		this.routeDestinationLabel = routeDestinationLabel;
		
		AndroidTaskProvider.runOnUiThread(new Runnable() {
			public void run() {
				// A fresh adapter is built from the new list on each call, so the strip is rebuilt
				// rather than updated.
				routeStripViewPager.setAdapter(new RoutePointsPagerAdapter(routePoints));
				postInvalidate();
			}
		});
	}

	@Override
	public boolean setVisible(boolean visible) {
		
		setVisibility((visible ? View.VISIBLE : View.GONE));

		isVisible = visible;

		return visible;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}
	
	@Override
	public void drawLayer(Canvas canvas) {

	}
}
