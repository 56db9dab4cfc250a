/*
 * Builds one relationship, with a business object at each end, from one MQL entry.
 * parseRelationshipBis creates the relationship from the header and attaches two empty
 * BusinessObjects as its ends. It then feeds each property to parseProperty, which writes into the
 * shared relationship field and so relies on that call having run first. The business object,
 * plain relationship and admin hooks always throw MQLException.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.parsers;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Relationship;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQLEntryRelationshipFromTo extends MQLEntry {
	/**
	 * Replaced on each parseRelationshipBis call and null before the first one.
	 */
	private IRelationship relationship = null;
	private static final Logger logger = LoggerFactory.getLogger(MQLEntryRelationshipFromTo.class);

	public MQLEntryRelationshipFromTo(String name) {
		super(name);
	}

	@Override
	protected Object parseBusinessobject(String type,String name,String revision) throws MQLException {
		throw new MQLException("Impossible to handle business objects using MQLEntryRelationshipFromTo parser");
	}

	@Override
	protected Object parseRelationship(String type,String name,String revision,String from,String to,String id) throws MQLException {
		throw new MQLException("Impossible to handle relationship objects using MQLEntryRelationshipFromTo parser");
	}

	@Override
	protected Object parseAdmin(String type,String name,String revision) throws MQLException {
		throw new MQLException("Impossible to handle admin objects using MQLEntryRelationshipFromTo parser");
	}

	@Override
	protected void parseProperty(MQLProperty property) throws MQLException {
		// Lines not matching the field = value form have no field and are skipped.
		if(property.isField()) {
			Iterator<MQLPropertyToken> it = property.tokenIterator();
			if(it.hasNext()){
				MQLPropertyToken token = it.next();

				// Only the first token picks the branch. For "from.name = A1", from has no
				// brackets and a token follows, so control falls into the to case and on to the
				// end-object switch.
				switch(token.beforeBrackets()) {
				// Plain "from" sets the relationship's from end; "from[X]" is stored as a
				// relationship attribute named X; "from.X" falls through to the end fields below.
				case "from":
					if(!token.hasBrackets()) {
						if(!it.hasNext()) {
							relationship.setFrom(property.getValue());
							break;
						}
					}else {
						relationship.setAttribute(token.inBrackets(), property.getValue());
						break;
					}
				// A bare "to" sets the to end; "to[X]" alone stores nothing, while "to[X].name"
				// reaches the to end object.
				case "to":
					if(!token.hasBrackets() && !it.hasNext()) {
						relationship.setTo(property.getValue());
						break;
					}
					if(!it.hasNext())
						break;
					MQLPropertyToken name = it.next();

					IBusinessObject bus;
					// The whole token text is compared, so only a bracket-free from selects the
					// from end.
					if(token.token().equals("from"))
						bus = relationship.getFromBusinessobject();
					else
						bus = relationship.getToBusinessobject();

					// Tokens after the second are ignored.
					switch(name.beforeBrackets()) {
					case "type":
						bus.setType(property.getValue());
						break;
					case("attribute"):
						if(name.hasBrackets()) {
							bus.setAttribute(name.inBrackets(), property.getValue());
							bus.resetUpdatedAttributes();
						}
						break;
					case("id"):
						bus.setId(property.getValue());
						break;
					case("name"):
						bus.setName(property.getValue());
						break;
					case("revision"):
						bus.setRevision(property.getValue());
						break;
					case("policy"):
						bus.setPolicy(property.getValue());
						break;
					case("current"):
						bus.setCurrent(property.getValue());
						break;
					case("description"):
						bus.setDescription(property.getValue());
						break;
					case "originated":
					case "originated.generic":
						// An empty value, including one read as Unknown, leaves the date unset.
						if(property.getValue()!=null && !property.getValue().isEmpty())
							bus.setCreated(property.getValue());
						break;
					case "modified":
					case "modified.generic":
						if(property.getValue() != null && !property.getValue().isEmpty())
							bus.setModified(property.getValue());
						break;
					default:
						// Logged only; the remaining properties are still applied.
						logger.error("Cannot handle field {}", property.getField());
					}
					break;
				case "rowuuid":
					relationship.setAttribute("rowuuid", property.getValue());
					relationship.setId(property.getValue());
					break;
				case("attribute"):
					// Without brackets there is no attribute name, so nothing is stored.
					if(token.hasBrackets()) {
						relationship.setAttribute(token.inBrackets(), property.getValue());
						relationship.resetUpdatedAttributes();
					}
					break;
				case("column"):
					if(token.hasBrackets()) {
						relationship.setAttribute(token.inBrackets(), property.getValue());
						relationship.resetUpdatedAttributes();
					}
					break;
				case "column[originated].generic":
					break;
				case "column[modified].generic":
					if(property.getValue() != null && !property.getValue().isEmpty())
						relationship.setModified(property.getValue());
					break;
				default:
					// Logged rather than thrown, so one unknown line does not fail the
					// relationship.
					logger.error("Cannot handle field " + property.getField());
				}
			}
		}
	}

	@Override
	protected Object parseRelationshipBis(String relHeader) throws MQLException {
		relationship = new Relationship(relHeader);
		// Both ends must exist first, since from.X and to.X lines write straight into them.
		relationship.setToBusinessobject(new BusinessObject());
		relationship.setFromBusinessobject(new BusinessObject());
		for(MQLProperty p: properties) {
			parseProperty(p);
		}

		return relationship;
	}
}
