/*
 * Holds one position both as geodetic latitude, longitude and height on the WGS84 ellipsoid and as
 * Earth-centred Cartesian x, y, z, with a time value and a local velocity carried alongside. The
 * coordinate constructor iterates from x, y, z to latitude, longitude and height when isGlobal is
 * true, and the angle constructor computes x, y, z directly. Latitude and longitude are stored in
 * radians, lengths in metres.
 */
package at.ixdavan.bauinf.sensor.math;

public class WGS84 {

    private static final double  A         = 6378137;                                                              // major-axis of
                                                                                                                    // ellipsis [m]
    private static final double  B         = 6356752.314245179;                                                    // minor-axis of ellipsis
                                                                                                                    // [m]
    private static final double  F         = 0.0033528106647474805;                                                // flattening ratio

    /**
     * Dividing C by sqrt(1 + e'^2 cos^2 phi) yields the prime vertical radius used in
     * convertECEFtoLLA.
     */
    private final double         C         = Math.pow(A, 2) / B;                                                   // polar radius of curvature
    private final double         SQR_el    = (Math.pow(A, 2) - Math.pow(B, 2)) / Math.pow(B, 2);                   // second eccentricity e'^2
    /**
     * e^2 feeds the prime vertical radius in convertLLAtoECEF, while e'^2 feeds the equivalent
     * form in convertECEFtoLLA.
     */
    private final double         SQR_e     = (Math.pow(A, 2) - Math.pow(B, 2)) / Math.pow(A, 2);                   // first eccentricity e^2

    private Time                 time      = null;
    /**
     * In Rad
     */
    private double               latitude  = -1;

    /**
     * In Rad
     */
    private double               longitude = -1;

    /**
     * In m
     */
    private double               height    = -1;

    /**
     * Local velocity in X direction
     */
    private double               localVelocityX;

    /**
     * Local velocity in Y direction
     */
    private double               localVelocityY;

    /**
     * Local velocity in Z direction
     */
    private double               localVelocityZ;

    /**
     * In m
     */
    private double               x, y, z;

    /**
     * True is the position is in Earth-centered Earth-fixed (ECEF) coordinate system (global). False is in Earth-centered inertial (ECI)
     * coordinate system (local -- depending on the setup).
     */
    private boolean              isGlobal;

    /**
     * With isGlobal false the geodetic fields keep their -1 markers, so getLatitude, getLongitude
     * and getAltitude then return -1.
     */
    public WGS84(double x, double y, double z, boolean isGlobal) {
        this.localVelocityX = 0;
        this.localVelocityY = 0;
        this.localVelocityZ = 0;
        this.latitude = -1;
        this.longitude = -1;
        this.height = -1;
        this.x = x;
        this.y = y;
        this.z = z;
        this.isGlobal = isGlobal;
        if (isGlobal)
            convertECEFtoLLA();
    }

    /**
     * initInDeg chooses whether latitude and longitude are converted from degrees, while height is
     * always in metres; the object always ends up marked global.
     */
    public WGS84(boolean initInDeg, double latitude, double longitude, double height) {

        this.localVelocityX = 0;
        this.localVelocityY = 0;
        this.localVelocityZ = 0;
        this.isGlobal = false;

        if (initInDeg) {
            this.latitude = Math.toRadians(latitude);
            this.longitude = Math.toRadians(longitude);
        } else {
            this.latitude = latitude;
            this.longitude = longitude;
        }
        this.height = height;

        convertLLAtoECEF();
        this.isGlobal = true;

    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    public void setTime(Time t) {
        this.time = t;
    }

    public Time getTime() {
        return this.time;
    }

    /**
     * Starting from a latitude estimate with zero height, each pass recomputes height from the
     * horizontal distance p, then latitude, then the radius of curvature, stopping once height
     * moves by no more than 0.01 m. Example: x = A, y = z = 0 gives p = A, latitude 0, radius A
     * and height 0 after one pass.
     */
    private void convertECEFtoLLA() {

        double p, kappa_n, phi_n, h, h_old;

        p = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        // (A / B)^2
        phi_n = Math.atan((z / p) * Math.pow(1.0033640898209764, 2));
        kappa_n = C / Math.sqrt(1 + SQR_el * Math.pow(Math.cos(phi_n), 2));
        h = 0;

        do {
            h_old = h;

            // altitude
            h = (p / Math.cos(phi_n) - kappa_n);

            // latitude, (B / A)^2 in the denominator
            phi_n = Math.atan(z / p * (kappa_n + h) / (kappa_n * Math.pow(0.9966471893352525, 2) + h));

            // prime vertical radius of curvature
            kappa_n = C / Math.sqrt(1 + SQR_el * Math.pow(Math.cos(phi_n), 2));

        } while (Math.abs(h - h_old) > 0.01);

        this.latitude = phi_n; // Latitude in Radiant
        this.height = h;

        // longitude
        this.longitude = Math.atan2(y, x);
    }

    /**
     * Direct conversion: with prime vertical radius N, x and y scale (N + h) cos(lat) by the
     * cosine and sine of longitude, while z shrinks N by the (b/a)^2 factor. Latitude, longitude
     * and height 0 give x = A and y = z = 0.
     */
    private void convertLLAtoECEF() {

        double kappa_n;

        // prime vertical radius of curvature
        kappa_n = A / (Math.sqrt(1 - SQR_e * Math.pow(Math.sin(this.latitude), 2)));

        // calculate x, y and z; (B / A)^2 for z
        this.x = (this.height + kappa_n) * Math.cos(this.latitude) * Math.cos(this.longitude);
        this.y = (this.height + kappa_n) * Math.cos(this.latitude) * Math.sin(this.longitude);
        this.z = (kappa_n * Math.pow(0.9966471893352525, 2) + this.height) * Math.sin(this.latitude);
    }

    public double getAltitude() {
        return this.height;
    }

    public boolean isInGlobalSystem() {
        return isGlobal;
    }

    /**
     * Velocity is stored as given; both constructors reset it to zero.
     */
    public void setLocalVelocity(double localVelocityX, double localVelocityY, double localVelocityZ) {
        this.localVelocityX = localVelocityX;
        this.localVelocityY = localVelocityY;
        this.localVelocityZ = localVelocityZ;
    }

    public double getLocalVelocityX() {
        return localVelocityX;
    }

    public double getLocalVelocityY() {
        return localVelocityY;
    }

    public double getLocalVelocityZ() {
        return localVelocityZ;
    }

}
