package at.ixdavan.bauinf.db.screen;

/**
 * This class is meant to perform simple search with a String. It will pre-fill the search field with the searchTerm.
 */
public class PerformSearchAction extends ElementAction {

    @Override
    public Type getType() {
        return Type.PERFORM_SEARCH;
    }

    /**
     * The term is stored as given, including null or empty values.
     */
    public void setSearchTerm(String searchTerm) {
        setParameters(searchTerm);
    }

    public String getSearchTerm(){
        return getParameters();
    }
}
