package at.ixdavan.bauinf.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.screen.CallTelNumberAction;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.screen.GoToPathAction;
import at.ixdavan.bauinf.db.screen.OpenHttpUrlAction;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenChangeAction;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.db.screen.SendMailToAction;
import at.ixdavan.bauinf.db.screen.ShowPoiInfoAction;

import org.junit.Test;

/**
 * Screens, the screen elements of POIs and their click actions, read back as the app reads them.
 */
public class ScreenTest extends ContentDatabaseTestBase {

	@Test
	public void homeScreenPoiKeepsItsClickActions() throws Exception {
		ScreenProperties home = newScreen("Ground floor", "Shops", true);
		assertTrue(home.save());
		ScreenProperties upstairs = newScreen("First floor", "Offices", false);
		assertTrue(upstairs.save());
		PoiCategory category = home.getDefaultSelectedOoiCategory();

		POI poi = new POI("Info desk", "help");
		poi.setOoiCategory(category, home);
		poi.addLocation(home, home.getLocation());
		poi.setShortClickAction(home, category, new CallTelNumberAction("tel:0316 873"));
		poi.setLongClickAction(home, category, new SendMailToAction("mailto:info@example.org"));
		assertTrue(poi.save());
		POI stairs = new POI("Stairs", "up");
		stairs.setOoiCategory(category, home);
		ScreenChangeAction toUpstairs = new ScreenChangeAction(upstairs);
		stairs.setShortClickAction(home, category, toUpstairs);
		assertTrue(stairs.save());
		db.commit();
		int poiId = poi.getId();
		int stairsId = stairs.getId();

		reopen();
		Screen homeScreen = Screen.getHomeScreen();
		assertEquals("Ground floor", homeScreen.getProperties().getName());
		assertEquals(1, homeScreen.getPois().size());
		ScreenProperties props = homeScreen.getProperties();
		PoiCategory loadedCategory = props.getDefaultSelectedOoiCategory();
		ElementAction shortClick = POI.getInstance(poiId).getShortClickAction(props, loadedCategory);
		assertEquals("tel:0316 873", ((CallTelNumberAction) shortClick).getTelUrl());
		ElementAction longClick = POI.getInstance(poiId).getLongClickAction(props, loadedCategory);
		assertEquals("mailto:info@example.org", ((SendMailToAction) longClick).getMailUrl());
		ElementAction change = POI.getInstance(stairsId).getShortClickAction(props, loadedCategory);
		assertEquals("First floor", ((ScreenChangeAction) change).getTargetScreen().getName());
	}

	@Test
	public void theHomeScreenMovesAndOneMustExist() throws Exception {
		ScreenProperties first = newScreen("Ground floor", "Shops", false);
		assertFalse(first.save());
		first.setHomeScreen(true);
		assertTrue(first.save());
		ScreenProperties second = newScreen("First floor", "Offices", false);
		assertTrue(second.save());

		assertSame(first, second.setHomeScreen(true));
		assertFalse(first.isHomeScreen());
		assertTrue(first.save());
		assertTrue(second.save());
		db.commit();
		reopen();
		assertEquals("First floor", Screen.getHomeScreen().getProperties().getName());
	}

	@Test
	public void everyActionTypeLoadsAsItsOwnClass() throws Exception {
		POI poi = new POI("Info desk", "help");
		assertTrue(poi.save());
		Path path = new Path();
		path.setLabel("to the desk");
		path.setLocation(db.saveLocation(new Location(null, "Floor 1", "floor", 2, null, null, null, null, null)));
		assertTrue(path.save());
		ElementAction[] actions = { new ShowPoiInfoAction(poi), new OpenHttpUrlAction("https://example.org/desk"),
				new GoToPathAction(path), new GoToPathAction(null) };
		int[] ids = new int[actions.length];
		for (int i = 0; i < actions.length; i++) {
			assertTrue(actions[i].save());
			ids[i] = actions[i].getId();
		}
		db.commit();

		reopen();
		assertEquals("Info desk", ((ShowPoiInfoAction) ElementAction.getInstance(ids[0])).getInfoPoi().getLabel());
		assertEquals("https://example.org/desk", ((OpenHttpUrlAction) ElementAction.getInstance(ids[1])).getUrl());
		assertEquals("to the desk", ((GoToPathAction) ElementAction.getInstance(ids[2])).getLinkedPath().getLabel());
		assertTrue(((GoToPathAction) ElementAction.getInstance(ids[3])).hasOverviewLinked());
	}

	@Test
	public void actionsAcceptOnlyTheirUrls() {
		assertTrue(CallTelNumberAction.isAcceptedUrl("tel:0316 873"));
		assertFalse(CallTelNumberAction.isAcceptedUrl("tel:"));
		assertTrue(SendMailToAction.isAcceptedUrl("MAILTO:a@b.at"));
		assertFalse(SendMailToAction.isAcceptedUrl("http://example.org"));
		try {
			new SendMailToAction("info@example.org");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
