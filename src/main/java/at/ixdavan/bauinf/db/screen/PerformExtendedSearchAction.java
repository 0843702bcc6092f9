package at.ixdavan.bauinf.db.screen;

/**
 * This class is meant to open the extended search page.
 * Some attributes for the search are saved in a String in the database.
 */
public class PerformExtendedSearchAction extends ElementAction {


    @Override
    public Type getType() {
        return Type.PERFORM_EXTENDED_SEARCH;
    }

    /**
     * Stored without checking the format.
     */
    public void setSearchDataString(String json){
        super.setParameters(json);
    }

    public String getSearchDataString(){
        return getParameters();
    }

    @Override
    public void setScreen(ScreenProperties screen) {
        super.setScreen(screen);
    }
}
