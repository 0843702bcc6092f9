/*
 * Mutable 3D vector with public double coordinates, built like the 2D vector. Scale, add and
 * subtract change this vector and return it for chaining, while the create variants work on a
 * copy. It converts to and from Vector2D and measures distances either in the xy plane or in full
 * 3D through GeometricToolkit. Vectors compare exactly or with a per-component tolerance.
 */
package at.ixdavan.bauinf.utils;

import java.io.Serializable;
import java.text.NumberFormat;

public class Vector3D implements Serializable
{
    public double x;
    public double y;
    public double z;

    public Vector3D()
    {
    }


    public Vector3D( Vector3D _v )
    {
        this( _v.x, _v.y, _v.z );
    }


    public Vector3D( double[] _array )
    {
        this( _array[0], _array[1], _array[2] );
    }


    public Vector3D( double _x, double _y, double _z )
    {
        this.x = _x;
        this.y = _y;
        this.z = _z;
    }


    public Vector3D( Vector2D _v )
    {
        // A 2D vector is placed in the z = 0 plane.
        this( _v.x, _v.y, 0 );
    }


    public final Vector3D setTo( Vector3D _v )
    {
        this.x = _v.x;
        this.y = _v.y;
        this.z = _v.z;

        return this;
    }


    /**
     * z is left as it was.
     */
    public final Vector3D setXYTo( double _x, double _y )
    {
        this.x = _x;
        this.y = _y;

        return this;
    }


    public final double norm()
    {
        return Math.sqrt( this.x * this.x + this.y * this.y + this.z * this.z );
    }


    public final Vector3D scale( double _s )
    {
        this.x *= _s;
        this.y *= _s;
        this.z *= _s;

        return this;
    }


    public final Vector3D createScaled( double _s )
    {
        return new Vector3D( this ).scale( _s );
    }


    public final Vector3D add( Vector3D _v )
    {
        this.x += _v.x;
        this.y += _v.y;
        this.z += _v.z;

        return this;
    }


    public final Vector3D createAdded( Vector3D _v )
    {
        return new Vector3D( this ).add( _v );
    }


    public final Vector3D subtract( Vector3D _v )
    {
        this.x -= _v.x;
        this.y -= _v.y;
        this.z -= _v.z;

        return this;
    }


    public final Vector3D createSubtracted( Vector3D _v )
    {
        return new Vector3D( this ).subtract( _v );
    }


    /**
     * Writes into _result and returns it instead of allocating a new vector. _result must not be
     * _a or _b, because x is overwritten before y and z read the inputs' x. For example, (1,0,0)
     * and (0,1,0) give (0,0,1).
     */
    public static final Vector3D crossProduct(
        Vector3D _a, Vector3D _b, Vector3D _result )
    {
        _result.x = _a.y * _b.z - _a.z * _b.y;
        _result.y = _a.z * _b.x - _a.x * _b.z;
        _result.z = _a.x * _b.y - _a.y * _b.x;

        return _result;
    }


    /**
     * The 2D distances ignore z on both sides and measure in the xy plane only.
     */
    public final double dist2D( double _x, double _y )
    {
        return GeometricToolkit.dist2D( this.x, this.y, _x, _y );
    }


    public final double dist2D( double[] _p )
    {
        return GeometricToolkit.dist2D( _p, this.x, this.y );
    }


    public final double dist2D( Vector3D _p )
    {
        return GeometricToolkit.dist2D( this.x, this.y, _p.x, _p.y );
    }


    /**
     * Compares a Vector2D with this vector's x and y, so (3,4,9) lies 5 from (0,0).
     */
    public final double dist2D( Vector2D _p )
    {
        return GeometricToolkit.dist2D( this.x, this.y, _p.x, _p.y );
    }


    public final double dist3D( double _x, double _y, double _z )
    {
        return GeometricToolkit.dist3D( this.x, this.y, this.z, _x, _y, _z );
    }


    /**
     * Routes through the coordinate overload, so both 3D forms share one path.
     */
    public final double dist3D( Vector3D _p )
    {
        return dist3D( _p.x, _p.y, _p.z );
    }


    /**
     * Drops z and returns a new Vector2D.
     */
    public final Vector2D asVector2D()
    {
        return new Vector2D( this.x, this.y );
    }


    /**
     * Returns a new array on each call, in x, y, z order; writing to it does not change the
     * vector.
     */
    public final double[] asArray()
    {
        return new double[]{
            this.x,
            this.y,
            this.z
        };
    }


    @Override
    public String toString()
    {
        return new StringBuilder().append( "(" )
            .append( this.x ).append( ", " )
            .append( this.y ).append( ", " )
            .append( this.z ).append( ")" ).toString();
    }


    public String toString( NumberFormat _numberFormat )
    {
        // Without a format, the plain double text from toString() is used, for example "(1.0, 2.0,
        // 3.0)".
        if( _numberFormat == null )
        {
            return toString();
        }

        return new StringBuilder().append( "(" )
            .append( _numberFormat.format( this.x ) ).append( ", " )
            .append( _numberFormat.format( this.y ) ).append( ", " )
            .append( _numberFormat.format( this.z ) ).append( ")" ).toString();
    }


    @Override
    public boolean equals( Object _o )
    {
        boolean isEqual = false;

        if( _o instanceof Vector3D )
        {
            Vector3D v = (Vector3D)_o;

            if( this.x == v.x && this.y == v.y && this.z == v.z )
            {
                isEqual = true;
            }
        }

        return isEqual;
    }


    public boolean equals( Object _o, double _tol )
    {
        boolean isEqual = false;

        // A zero tolerance switches to exact equality, since the strict per-component check below
        // could never pass with it.
        if( _tol == 0 )
        {
            isEqual = equals( _o );
        }
        else
        {
            if( _o instanceof Vector3D )
            {
                Vector3D v = (Vector3D)_o;

                // All three coordinates must each differ by less than _tol; with 0.1, (0,0,0)
                // matches (0.05,-0.05,0.09) but not (0,0,0.1).
                if( Math.abs( this.x - v.x ) < _tol
                    && Math.abs( this.y - v.y ) < _tol
                    && Math.abs( this.z - v.z ) < _tol )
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
        long yBits = Double.doubleToLongBits( this.y );
        long temp = Double.doubleToLongBits( this.x )
            | ( yBits | ( yBits >> 32 ) )
            | Double.doubleToLongBits( this.z );

        return (int)( temp ^ ( temp >>> 32 ) );
    }

}
