package com.lanvebex.i3dx.api.contenttracker;

/**
 * One step of an expansion: the relationship followed, the business object reached and its depth.
 */
public class WSIExpandNode {
	private WSIRelationship _rel;
	private WSIBusinessObject _bo;
	private int _level;

	protected WSIExpandNode(WSIRelationship rel,WSIBusinessObject bo,int level) {
		_rel = rel;
		_bo = bo;
		_level = level;
	}

	/**
	 * gets the relationship
	 * @return relationship
	 */
	public WSIRelationship getRelationship() {
		return _rel;
	}

	/**
	 * gets the target business object
	 * @return target 
	 */
	public WSIBusinessObject getTarget() {
		return _bo;
	}

	/**
	 * gets the level of this node
	 * @return level
	 */
	public int getLevel() {
		return _level;
	}
	
	/**
	 * Shows the level, the relationship physicalId if any and the target physicalId
	 */
	@Override
	public String toString(){
		final StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("level: ").append(getLevel())
			.append(", ");
		// The relationship may be null, for instance on a root node, so it is printed only when
		// present; the target must not be null or toString throws.
		if(getRelationship()!=null) {
			sb.append("rel: ").append(getRelationship().getPhysicalId())
				.append(", ");
		}
		sb.append("target: ").append(getTarget().getPhysicalId()).append("}");
		return sb.toString();
	}

}
