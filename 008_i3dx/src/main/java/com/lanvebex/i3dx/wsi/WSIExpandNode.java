package com.lanvebex.i3dx.wsi;

/**
 * A node of an expand in the {@link WSIContainer}
 */
public class WSIExpandNode {
	private WSIRelationship _rel;
	private WSIBusinessObject _bo;
	private int _level;

	/**
	 * level is 0 for the root, and rel is null only for the root.
	 */
	protected WSIExpandNode(WSIRelationship rel, WSIBusinessObject bo, int level) {
		this._rel = rel;
		this._bo = bo;
		this._level = level;
	}

	/**
	 * The relationship leading to the business object.
	 *
	 * @return A WSI Relationship or null if the node is the root
	 */
	public WSIRelationship getRelationship() {
		return _rel;
	}

	/**
	 * The business object of the traversal
	 *
	 * @return
	 */
	public WSIBusinessObject getTarget() {
		return _bo;
	}

	/**
	 * The level in the traversal. The root is 0 and each forward relationship increment the level by 1
	 *
	 * @return The level in the traversal
	 */
	public int getLevel() {
		return _level;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{")
				.append("level: ").append(getLevel()).append(", ");
		if (getRelationship() != null)
			sb.append("rel: ").append(getRelationship().getPhysicalId()).append(", ");
		// Fails if the target is null, which happens when an end content id has no business object
		// in the container.
		sb.append("target: ").append(getTarget().getPhysicalId())
				.append("}");
		return sb.toString();
	}

}
