package at.ixdavan.bauinf.utils;

/**
 * The <code>Rectangle2D</code> class describes a rectangle
 * defined by a location 
 * and dimension.
 */
public class Rectangle2D {
    /* The floating point values 'x', 'y', 'width', and 'height'
     * are the location and dimensions of the Rectangle2D. */

    /**
     * The X coordinate of the rectangle's upper-left corner.
     */
    public double x;
 
    /**
     * The Y coordinate of the rectangle's upper-left corner.
     */
    public double y;
 
    /**
     * The width of the rectangle.
     */
    public double width;
 
    /**
     * The height of the rectangle.
     */
    public double height;

    /**
     * constructor for objects requiring other initialization
     * of their x, y, width, and height values. All values
     * will be default value (0) when using this constructor.
     */
    public Rectangle2D() {
    }

    /**
     * constructor for an rectangle defined
     * by a location and dimensions.
     *
     * @param x
     *            the x coordinate
     * @param y
     *            the y coordinate
     * @param w
     *            the width
     * @param h
     *            the height
     */
    public Rectangle2D(double x, double y, double w, double h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    /**
     * the copy constructor of the rectangle
     *
     * @param r
     *            the Rectangle object
     */
    public Rectangle2D(Rectangle2D r) {
        this.x = r.x;
        this.y = r.y;
        this.width = r.width;
        this.height = r.height;
    }
    /**
     * Checks whether or not this
     * <code>Rectangle2D</code> object contains the
     * specified coordinates.
     *
     * @param x  
     *		the coordinate
     * @param y
     *          the coordinate
     * @return <code>true</code> if the objects contains the
     *         coordinates else <code>false</code> otherwise
     */
    public boolean contains(double x, double y) {
        double x0 = this.x;
        double y0 = this.y;
        // Half-open: the right and top edges are excluded, unlike containsOrBoundary.
        return (x >= x0 && y >= y0 && x < x0 + this.width && y < y0
                + this.height);
    }

    /**
     * Checks whether or not this
     * <code>Rectangle2D</code> object contains the
     * specified coordinates.
     *
     * @param x  
     *		the coordinate
     * @param y
     *        the coordinate
     * @return <code>true</code> if the objects contains the
     *         coordinates else <code>false</code> otherwise
     */
    public boolean containsOrBoundary(double x, double y) {
        double x0 = this.x;
        double y0 = this.y;
        return (x >= x0 && y >= y0 && x <= x0 + this.width && y <= y0
                + this.height);
    }

    /**
     * Checks whether or not this
     * <code>Rectangle2D</code> object equals with the
     * specified object o.
     *
     * @param o
     *          the Object
     * @return <code>true</code> if the objects equal
     *         else <code>false</code> otherwise
     */
    @Override
    public boolean equals(Object o) {

        // Exact double comparison; hashCode is not overridden, so equal rectangles may hash
        // differently.
        if (!(o instanceof Rectangle2D)) {
            return false;
        }

        Rectangle2D r2d = ((Rectangle2D) o);
        return ((this.x == r2d.x)
                && (this.y == r2d.y)
                && (this.width == r2d.width)
                && (this.height == r2d.height));
    }

    /**
     * Determines whether or not the specified
     * <code>Rectangle2D</code> is empty. An empty rectangle is one with a
     * <code>width</code> or <code>height</code> less than or equal to zero.
     *
     * @return this <code>boolean</code> that indicates whether or not the
     * specified <code>Rectangle2D</code> is empty.
     */
    public boolean isEmpty() {
        return (this.width <= 0.0 || this.height <= 0.0);
    }

    /**
     * Checks whether or not this <code>Rectangle2D</code>
     * intersects the specified <code>Rectangle2D</code>.
     *
     * @param r
     *            the specified <code>Rectangle2D</code>
     * @return <code>true</code> if the specified <code>Rectangle2D</code>
     *         intersects with this <code>Rectangle2D</code>;
     *         <code>false</code> otherwise.
     */
    public boolean intersects(Rectangle2D r) {
        // Empty rectangles never intersect, even themselves.
        if (isEmpty() || r.isEmpty()) {
            return false;
        }
        double tx = this.x;
        double ty = this.y;
        double rx = r.x;
        double ry = r.y;

        // Strict comparisons, so rectangles sharing only an edge do not intersect.
        return (rx + r.width > tx && ry + r.height > ty
                && rx < tx + this.width && ry < ty + this.height);
    }

    public void setRect(double x, double y, double w, double h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    public Vector2D getLocation() {
        return new Vector2D(this.x, this.y);
    }


    /**
     * @return the center point of the rectangle
     */
    public Vector2D getCenter() {
        // Adds half the height, matching the y to y + height extent used by contains, e.g.
        // (0,10,4,6) gives (2,13).
        return new Vector2D( this.x + this.width / 2, this.y + this.height / 2);
    }

    /**
     * Mutates this rectangle and keeps the centre from getCenter fixed: factor 2 on (0,10,4,6)
     * gives (-2,7,8,12).
     */
    public Rectangle2D scale(double factor){

        double width1 = width * factor;
        double height1 = height * factor;
        x = x - (width1 - width) / 2;
        y = y - (height1 - height) / 2;
        width = width1;
        height = height1;
        return this;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(this.getClass().toString());
        sb.append(" [")
                .append("x=")
                .append(x)
                .append(", y=")
                .append(y)
                .append(", width=")
                .append(width)
                .append(", height=")
                .append(height)
                .append(']');
        return sb.toString();
    }
}
