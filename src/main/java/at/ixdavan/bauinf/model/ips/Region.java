package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.Matrix3x3;

/**
 * A region groups multiple {@link Building}s without any direct model representation. It can contain items up
 * to the {@link Line} level and should only be used to create workable subsets of the model.
 */
public class Region extends ConnectingNode<IPSNode<?, ?>, Building> {
	/**
	 * the coordinate mapping used by the model
	 */
	private LocalToWorldMapping coordMapping;

	/**
	 * creates a new region with the given id
	 * @param id the id to set
	 */
	public Region(final int id) {
		super(id);
		this.coordMapping = LocalToWorldMapping.IDENTITY;
	}

	@Override
	public IPSNodeType getType() {
		return IPSNodeType.REGION;
	}

	/**
	 * @return the coordinate mapping currently used for this region
	 */
	public LocalToWorldMapping getCoordMapping() {
		return coordMapping;
	}

	/**
	 * @param mapping the coordinate mapping to set
	 */
	public void setCoordMapping(final LocalToWorldMapping mapping) {
		this.coordMapping = mapping;
	}

	/**
	 * @return indicates whether this region has been globalized
	 */
	public boolean isGlobalized() {
		return this.coordMapping.isNonIdentityTransformReady();
	}

	/**
	 * changes the local-to-world mapping used by this model
	 * @param mapping new mapping
	 * @throws IllegalStateException if the region has not a non-identity mapping
	 * @see LocalToWorldMapping
	 */
	public void changeUsedCoordMapping(final LocalToWorldMapping mapping) {
		// Changing the mapping is only allowed once a non-identity mapping is set; an identity
		// region must first be globalized through setCoordMapping.
		if (this.coordMapping.isIdentity()) throw new IllegalStateException("the region must have a non-identity mapping to allow change of mapping");
		// The model is moved by the difference between the old and new mapping before the field is
		// replaced, because both differences are computed from the mapping still held here.
		transformModel(LocalToWorldMapping.getLocalDifference(this.coordMapping, mapping),
				 Double.valueOf(LocalToWorldMapping.getLocalHeightDifference(this.coordMapping, mapping)));
		this.coordMapping = mapping;
	}

	/**
	 * Transforms the region's model with the given transformation matrix
	 * @param trans transformation matrix
	 * @see #transformModel(Matrix3x3, Double)
	 */
	public void transformModel(final Matrix3x3 trans) {
		transformModel(trans, null);
	}

	/**
	 * Transforms the whole model of this region with the given transformation matrix. There is no check whether
	 * the transformation is valid for the coordinate mapping of the region. Only transformations that keep the
	 * model on the mapped coordinates should be used!
	 * @param trans transformation matrix
	 * @param heightDiff the height translation. If not null, the heights of every item of the model are changed
	 */
	private void transformModel(final Matrix3x3 trans, final Double heightDiff) {
		// A null heightDiff means a planar-only transform: line and area heights stay untouched.
		final boolean transformHeight = heightDiff != null;
		final double _heightDiff = transformHeight ? heightDiff.doubleValue() : 0;
		for (final Building b : this.getChildren()) {
			for (final Floor f : b.getChildren()) {
				for (final Area a : f.getChildren()) {
					for (final Line l : a.getChildren()) {
						l.getP1().transform(trans);
						l.getP2().transform(trans);
						// NaN marks a line without its own height, so it is kept NaN instead of
						// being shifted.
						if (transformHeight && !Double.isNaN(l.getHeight())) {
							l.setHeight(l.getHeight() + _heightDiff);
						}
					}
					// Only area types with a constant height carry a height value that must move
					// with the model.
					if (transformHeight && a.getAreaType().hasConstantHeight()) {
						a.setHeight(a.getHeight() + _heightDiff);
					}
				}
				if (f.hasOutline()) {
					final Outline o = f.getOutline();
					o.transform(trans);
					// Outline heights are always shifted; with a null heightDiff the shift is 0,
					// so the height is unchanged.
					o.setHeight(o.getHeight() + _heightDiff);
				}
			}
		}
	}
}
