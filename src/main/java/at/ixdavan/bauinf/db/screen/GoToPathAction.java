/*
 * Stores the target path's ID as the action's parameter string, with -1 meaning the overview, and
 * keeps the matching Path in the inherited path field. setLinkedPath and setLinkedPathId write
 * both together, and getLinkedPathId reads the number back from the parameters.
 */
package at.ixdavan.bauinf.db.screen;

import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.Path;

public class GoToPathAction extends ElementAction {

    public static final int PATH_OVERVIEW = -1;  //links to the overview instead of a path


    @Override
    public Type getType() {
        return Type.GO_TO_PATH;
    }

    public GoToPathAction(Path path) {
        setLinkedPath(path);
    }

    protected GoToPathAction() {
    }

    /**
     * Validates before writing anything, so a rejected ID leaves the path and parameters
     * unchanged; for example, 5 with no Path found throws and the action keeps its old target.
     */
    private void setLinkedPathId(int pathId) throws IllegalArgumentException {
        if (pathId < -1) {
            throw new IllegalArgumentException("Values less than -1 (Overview) are not allowed");
        }
        if (pathId == PATH_OVERVIEW) {
            super.setPath(null);
        } else {
            Path p = Path.getInstance(pathId);
            if (p == null) {
                throw new IllegalArgumentException("Invalid path id passed");
            } else {
                super.setPath(p);
            }
        }

        super.setParameters(Integer.toString(pathId));

    }

    public void setLinkedPath(Path path) {
        if (path == null) {
            setLinkedPathId(PATH_OVERVIEW);
        } else {
            // The path must have a non-null ID, since it is unboxed to int here.
            setLinkedPathId(path.getId());
        }
    }

    /**
     * Unparseable or null parameters give -2, so hasOverviewLinked returns false for them.
     */
    public int getLinkedPathId() {
        String target = super.getParameters();
        try {
            return Integer.parseInt(target);
        } catch (Exception e) {
            return -2; //parameters are not a valid number
        }
    }

    public boolean hasOverviewLinked() {
        return (getLinkedPathId() == PATH_OVERVIEW);
    }

    public Path getLinkedPath() {
        return super.getPath();
    }

    public POI getLinkedPOI() {
        return super.getPoi();
    }
}
