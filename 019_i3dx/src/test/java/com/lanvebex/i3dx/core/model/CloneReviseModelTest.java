/*
 * Checks three things about a path output: it keeps its elements in index order, it replaces an
 * element by index, and it records for each element whether it is in the perimeter. Also checks
 * that a navigation set built without connections reports no connection pids.
 */
package com.lanvebex.i3dx.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.completion.internal.NavigationSetWithConnections;

import matrix.db.AttributeList;
import matrix.db.Path;
import matrix.db.PathWithSelect;

class CloneReviseModelTest {

	@Test
	void pathOutputKeepsElementsByOrderAndMarksUpdates() {
		I3DXCloneRevisePathOutput out = new I3DXCloneRevisePathOutput("s", new PathWithSelect("s"), "t",
				new Path("t"), "SemanticRelation", "o", new AttributeList());
		// Elements are added at indexes 0 and 1; the boolean is the element's in-perimeter flag.
		out.addElement(new Path.Element(0, "a"), true);
		out.addElement(new Path.Element(1, "b"), false);
		// The update at index 1 replaces "b" with "c" and keeps the false flag given when it was
		// added.
		out.updateElement(new Path.Element(1, "c"));
		assertEquals(List.of("a", "c"), out.getPathElements().stream().map(e -> e.id).toList());
		assertFalse(out.getElements().get(1).isInPerimeter());
		// Index 5 with only two elements present must throw IndexOutOfBoundsException.
		assertThrows(IndexOutOfBoundsException.class, () -> out.addElement(new Path.Element(5, "x"), true));
	}

	@Test
	void navigationSetWithoutConnectionsGivesEmptySet() {
		assertTrue(new NavigationSetWithConnections(null, null).getConnectionsPids().isEmpty());
	}
}
