/*
 * Each test opens one page of the filter drawer, by a main-menu entry or a drawer button, and
 * reads the places that page lists. The setup gives the Book Shop (poi 24) a special offer, and
 * gives the garden tour three path points. chooseFromMainMenu clicks a menu entry by its label,
 * and listedOnPage waits until the drawer is open on the expected page before reading its list.
 * Favourites and the watchlist start empty and are filled by the info screen's buttons, so those
 * tests show the place first.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import static org.junit.Assert.assertEquals;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import at.ixdavan.bauinf.db.poi.PoiCategory;

import com.beltavio.android.backend.BackendTestHost;
import com.beltavio.android.lbs.LbsTestSupport;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The filter drawer's lists, each opened from the main menu: favourites and the watchlist that the
 * info screen's buttons fill, the tours of the campus and its special offers; the drawer's buttons
 * that switch between them.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterMenuBarTest {

    private ActivityController<GenericLbsApp> controller;
    private GenericLbsApp app;

    @Before
    public void openTheCampus() throws Exception {
        // Path point 1 is tied to placement 134, and points 2 and 3 to placement 133.
        controller = LbsTestSupport.openLbsCampus(GenericLbsApp.class,
                // the Book Shop has a special offer
                "INSERT INTO additional_info (id, label, description, function_id) VALUES (60, 'Maps -20%', 'offer', 9)",
                "INSERT INTO poi_additional_info_intersect (id, poi_id, additional_info_id) VALUES (60, 24, 60)",
                // the garden tour passes the Book Shop, then the Espresso Bar twice
                "INSERT INTO element_placement_path_points_intersect (id, path_point_id, element_placement_id) VALUES (1, 1, 134), (2, 2, 133), (3, 3, 133)");
        app = controller.get();
    }

    @After
    public void closeTheApp() {
        BackendTestHost.close(controller);
    }

    /** A tap on the main menu's entry with this label. */
    private void chooseFromMainMenu(int label) {
        // Entries are matched by their label string. Every matching entry is clicked, and with no
        // match nothing happens, so the wait in listedOnPage then fails.
        ListView menu = app.findViewById(R.id.list_slidermenu);
        ListAdapter entries = menu.getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (app.getString(label).equals(entries.getItem(i))) {
                // No row view is passed, and the position doubles as the item id.
                menu.performItemClick(null, i, i);
            }
        }
    }

    /** The places the drawer's page lists, once the drawer is open on that page. */
    private List<String> listedOnPage(int pageId) throws Exception {
        DrawerLayout drawer = app.findViewById(R.id.drawer_layout);
        ViewFlipper pages = app.findViewById(R.id.currentFilterContentViewflipper);
        // The page counts only when the drawer is open at the end edge and the flipper shows the
        // page with the expected id.
        BackendTestHost.waitFor(app, () -> drawer.isDrawerOpen(Gravity.END) && pages.getCurrentView().getId() == pageId);
        // Reads the list inside the current page, because each page has its own filterResultList.
        return LbsTestSupport.shown(pages.getCurrentView().findViewById(R.id.filterResultList));
    }

    private void showInfoScreen(int categoryId) throws Exception {
        ObjectOfInterest place = ObjectOfInterest.getInstance(PoiCategory.getInstance(categoryId));
        app.getViewController().setInfoScreenVisibility(true, place);
        TextView headline = app.findViewById(R.id.descriptionHeadlineText);
        // Waits for the headline to show the place's own label, so the buttons used next belong to
        // that place.
        BackendTestHost.waitFor(app, () -> place.getLabel().equals(headline.getText().toString()));
    }

    @Test
    public void aFavouriteIsListedInTheFavouritesDrawer() throws Exception {
        showInfoScreen(13);
        // Marks the Espresso Bar (category 13) as a favourite from its info screen.
        app.getViewController().getNotesController().findViewById(R.id.poiActionFavoriteFrame).performClick();
        chooseFromMainMenu(R.string.category_my_favorites);
        assertEquals(List.of("Espresso Bar"), listedOnPage(R.id.favoritesFilterContent));
    }

    @Test
    public void aPlaceOnTheWatchlistIsListedUntilTheListIsCleared() throws Exception {
        showInfoScreen(14);
        // Puts the Book Shop (category 14) on the watchlist from its info screen.
        app.getViewController().getNotesController().findViewById(R.id.poiActionMyListFrame).performClick();
        chooseFromMainMenu(R.string.category_my_list);
        assertEquals(List.of("Book Shop"), listedOnPage(R.id.watchlistFilterContent));

        app.findViewById(R.id.clearWatchListFrame).performClick();
        // An empty watchlist still lists one row, the no_pois text.
        assertEquals(List.of(app.getString(R.string.no_pois)), listedOnPage(R.id.watchlistFilterContent));
    }

    @Test
    public void aTourIsListedWithItsPlacesAndItsRouteShown() throws Exception {
        chooseFromMainMenu(R.string.available_tours);
        // The tours list is taken before the click, because the same ListView later shows the
        // tour's places.
        ListView tours = app.findViewById(R.id.tourFilterContent).findViewById(R.id.filterResultList);
        assertEquals(List.of("Garden tour"), listedOnPage(R.id.tourFilterContent));

        // Row 0 comes straight from the adapter and is clicked without a layout pass.
        tours.getAdapter().getView(0, null, tours).performClick();
        // The three path points give Book Shop, Espresso Bar, Espresso Bar, but each place is
        // listed once, in the order of its first visit.
        BackendTestHost.waitFor(app, () -> LbsTestSupport.shown(tours).equals(List.of("Book Shop", "Espresso Bar")));
        // The tapped tour is also the one the app now shows.
        assertEquals("Garden tour", app.getShownTour().getLabel());
    }

    @Test
    public void theSpecialOffersAreListed() throws Exception {
        chooseFromMainMenu(R.string.category_flyer);
        // Only the Book Shop has a row with the offer's function_id, so it is the only place
        // listed.
        assertEquals(List.of("Book Shop"), listedOnPage(R.id.specialOffersFilterContent));
    }

    @Test
    public void eachCategoryButtonOfTheDrawerShowsItsPageUnderItsHeadline() throws Exception {
        // Opens the search screen with no arguments before the drawer's buttons are clicked.
        app.getViewController().showSearchScreen();
        ViewFlipper headlines = app.findViewById(R.id.currentFilterHeadlineViewflipper);
        // Each row holds a button, the page that button must show, and the headline that must show
        // with it.
        int[][] buttonPageHeadline = {
            {R.id.favoritesBtnFrame, R.id.favoritesFilterContent, R.id.favoritesHeadlineFrame},
            {R.id.myListBtnFrame, R.id.watchlistFilterContent, R.id.watchlistHeadlineFrame},
            {R.id.myToursBtnFrame, R.id.tourFilterContent, R.id.toursHeadlineFrame},
            {R.id.specialOffersBtnFrame, R.id.specialOffersFilterContent, R.id.specialOffersHeadlineFrame}};
        for (int[] category : buttonPageHeadline) {
            app.findViewById(category[0]).performClick();
            // Used only for its wait until the page is shown; the returned list is ignored.
            listedOnPage(category[1]);
            // The headline flipper must show the page's own headline once the page has switched.
            assertEquals(category[2], headlines.getCurrentView().getId());
        }
    }
}
