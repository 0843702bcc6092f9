/*
 * Mutable 2D vector with public double coordinates and two kinds of arithmetic. Methods such as
 * scale, add and subtract change this vector and return it for chaining, while the create variants
 * copy first and leave this vector untouched. Distances are delegated to GeometricToolkit.
 * Equality is either exact or per-component tolerant, and vectors sort by x, then by y.
 */
package at.ixdavan.bauinf.utils;

import java.io.Serializable;
import java.text.NumberFormat;

public class Vector2D implements Comparable<Vector2D>, Serializable
{
    private static final long serialVersionUID = -73335543380870472L;

    public double x;
    public double y;

    public Vector2D()
    {
    }


    public Vector2D( Vector2D _v )
    {
        this( _v.x, _v.y );
    }


    public Vector2D( double[] _array )
    {
        this( _array[0], _array[1] );
    }


    /**
     * Takes x and y and drops z.
     */
    public Vector2D( Vector3D _v )
    {
        this( _v.x, _v.y );
    }


    public Vector2D( double _x, double _y )
    {
        this.x = _x;
        this.y = _y;
    }


    public final Vector2D setTo( Vector2D _v )
    {
        this.x = _v.x;
        this.y = _v.y;

        return this;
    }


    public final Vector2D setTo( double _x, double _y )
    {
        this.x = _x;
        this.y = _y;

        return this;
    }


    public final double norm()
    {
        return Math.sqrt( this.x * this.x + this.y * this.y );
    }


    public final Vector2D normalize()
    {
        // A zero vector is scaled by infinity and ends up as (NaN, NaN).
        this.scale( 1.0 / this.norm() );
        return this;
    }


    public final double dotProduct( Vector2D _b )
    {
        return this.x * _b.x + this.y * _b.y;
    }


    /**
     * Returns the z component of the 3D cross product, which is positive when _b lies
     * counterclockwise of this vector; (1,0) with (0,1) gives 1.
     */
    public final double crossProduct( Vector2D _b )
    {
        return this.x * _b.y - this.y * _b.x;
    }


    public final Vector2D scale( double _s )
    {
        this.x *= _s;
        this.y *= _s;

        return this;
    }


    public final Vector2D createScaled( double _s )
    {
        return new Vector2D( this ).scale( _s );
    }


    public final Vector2D add( Vector2D _v )
    {
        this.x += _v.x;
        this.y += _v.y;

        return this;
    }


    public final Vector2D createAdded( Vector2D _v )
    {
        return new Vector2D( this ).add( _v );
    }


    public final Vector2D addScaled( Vector2D _v, double _s )
    {
        this.x += _v.x * _s;
        this.y += _v.y * _s;

        return this;
    }


    /**
     * Works on a copy, so unlike addScaled this vector stays unchanged; (1,1) with _v (2,0) and _s
     * 0.5 gives (2,1).
     */
    public final Vector2D createAddedAndScaled( Vector2D _v, double _s )
    {
        Vector2D vec = new Vector2D( this );

        vec.x += _v.x * _s;
        vec.y += _v.y * _s;

        return vec;
    }


    public final Vector2D subtract( Vector2D _v )
    {
        this.x -= _v.x;
        this.y -= _v.y;

        return this;
    }


    public final Vector2D createSubtracted( Vector2D _v )
    {
        return new Vector2D( this ).subtract( _v );
    }


    public final double dist( double _x, double _y )
    {
        return GeometricToolkit.dist2D( this.x, this.y, _x, _y );
    }


    public final double dist( double[] _p )
    {
        return GeometricToolkit.dist2D( _p, this.x, this.y );
    }


    public final double dist( Vector2D _p )
    {
        return GeometricToolkit.dist2D( this.x, this.y, _p.x, _p.y );
    }


    public final double distSq( Vector2D _p )
    {
        return GeometricToolkit.sqDist2D( this.x, this.y, _p.x, _p.y );
    }


    @Override
    public String toString()
    {
        return toString( null );
    }


    /**
     * A null format falls back to plain double text, for example "(1.0, 2.0)".
     */
    public String toString( NumberFormat _numberFormat )
    {
        return new StringBuilder().append( "(" )
            .append( _numberFormat != null
                ? _numberFormat.format( this.x ) : this.x )
            .append( ", " )
            .append( _numberFormat != null
                ? _numberFormat.format( this.y ) : this.y )
            .append( ")" ).toString();
    }


    @Override
    public boolean equals( Object _o )
    {
        boolean isEqual = false;

        if( _o instanceof Vector2D )
        {
            Vector2D v = (Vector2D)_o;

            if( this.x == v.x && this.y == v.y )
            {
                isEqual = true;
            }
        }

        return isEqual;
    }


    public boolean equals( Object _o, double _tol )
    {
        boolean isEqual = false;

        // A zero tolerance could never pass the strict comparison below, so it falls back to exact
        // equality.
        if( _tol == 0 )
        {
            isEqual = equals( _o );
        }
        else
        {
            if( _o instanceof Vector2D )
            {
                Vector2D v = (Vector2D)_o;

                // Each coordinate is checked on its own against a strict bound: (1,1) and (1.05,1)
                // match at tolerance 0.1 but not at 0.05.
                if( Math.abs( this.x - v.x ) < _tol
                    && Math.abs( this.y - v.y ) < _tol )
                {
                    isEqual = true;
                }
            }
        }

        return isEqual;
    }


    @Override
    public int hashCode()
    {
        // Only the coordinate sum is hashed, so (1,2) and (2,1) land on the same value.
        long bits = Double.doubleToRawLongBits( this.x + this.y );

        return (int)( bits ^ ( bits >>> 32 ) );
    }


    @Override
    public int compareTo( Vector2D _v )
    {
        double diff = this.x - _v.x;

        // The y difference breaks a tie only when the x values are equal, which gives
        // lexicographic order. Only the sign is returned, so (1,5) against (1,2) yields 1
        // regardless of the gap.
        if( diff == 0 )
        {
            diff = this.y - _v.y;
        }

        return (int)Math.signum( diff );
    }

}
