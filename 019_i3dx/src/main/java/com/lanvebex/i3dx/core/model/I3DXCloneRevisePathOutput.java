/*
 * Records one path made by a clone or revise: source and target Path objects with their ids, path
 * type, owner pid, path and target attributes, and a list of wrapped path elements indexed by
 * element order. addElement inserts each element at its order index. updateElement swaps the entry
 * at an index for a copy marked as updated that keeps the old perimeter flag. getPathElements
 * unwraps the list into plain Path.Element values, and getKind reports UNREGISTERED.
 */
package com.lanvebex.i3dx.core.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.AttributeList;
import matrix.db.Path;
import matrix.db.PathWithSelect;

/**
 * I3DXCloneRevisePathOutput is a objects to store path output for the Clone & Revise plugin
 */
public class I3DXCloneRevisePathOutput implements I3DXCloneReviseOutput{

    private String sourceId;
    private String targetId;
    private Path sourceObject;
    private Path targetObject;
    private String pathType;

    private String targetOwnerPid;
    /**
     * The constructor overwrites this default, so a null argument leaves the field null.
     */
    private AttributeList pathAttributes = new AttributeList();
    /**
     * Starts empty and nothing here assigns it again, so getTargetAttributes always returns this
     * same instance.
     */
    private AttributeList targetAttributes = new AttributeList();

    /**
     * Wraps one path element with its perimeter flag and an updated mark; only the outer class can
     * create or mark one, through the private constructor and setUpdated.
     */
    public class Element {
        private final Path.Element pathElement;
        private final boolean inPerimeter;
        private boolean isUpdated = false;
        private Element(final Path.Element pathElement, boolean inPerimeter) {
            this.pathElement = pathElement;
            this.inPerimeter = inPerimeter;
        }
        public Path.Element getElement() {
            return pathElement;
        }

        public boolean isUpdated() {
            return isUpdated;
        }
        public boolean isInPerimeter() {
            return inPerimeter;
        }

        private void setUpdated() {
            this.isUpdated = true;
        }
    }
    private List<Element> pathElements = new ArrayList<>();


    public I3DXCloneRevisePathOutput(final String sourceId, final PathWithSelect sourceObject,
            final String targetId, final Path targetObject, final String pathType,
            final String targetOwnerId, final AttributeList pathAttributes) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.sourceObject = sourceObject;
        this.targetObject = targetObject;
        this.pathType = pathType;
        this.targetOwnerPid = targetOwnerId;
        this.pathAttributes = pathAttributes;
    }

    public void addElement(final Path.Element element, boolean inPerimeter) {
        Element pathElement = new Element(element, inPerimeter);
        // List.add(index, ...) shifts later entries and throws IndexOutOfBoundsException when
        // order exceeds the current size. For example, orders 0, 1, 2 added in sequence work, but
        // adding order 2 first to an empty list fails.
        pathElements.add(element.order, pathElement);
    }

    public void updateElement(final Path.Element element) {
        // Throws IndexOutOfBoundsException when nothing sits at that order; the replacement takes
        // inPerimeter from the entry it replaces, not from the caller.
        final Element originalElement = pathElements.get(element.order);
        final Element newElement = new Element(element, originalElement.isInPerimeter());
        newElement.setUpdated();
        pathElements.set(element.order, newElement);
    }

    @Override
    public Path getSourceObject() {
        return sourceObject;
    }

    @Override
    public Path getTargetObject() {
        return targetObject;
    }

    @Override
    public String getSourcePid() {
        return sourceId;
    }

    @Override
    public String getTargetPid() {
        return targetId;
    }

    public List<Element> getElements() {
        // Returns the live list, so changes made by callers alter this output.
        return pathElements;
    }

    public List<Path.Element> getPathElements() {
        // Builds a new list on each call, in index order.
        return pathElements.stream().map(pathElement -> pathElement.getElement()).collect(Collectors.toList());
    }

    public AttributeList getPathAttributes() {
        return pathAttributes;
    }

    public AttributeList getTargetAttributes() {
        return targetAttributes;
    }

    public String getPathType() {
        return pathType;
    }

    @Override
    public Kind getKind() {
        return Kind.UNREGISTERED;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("I3DXCloneRevisePathOutput{");
        sb.append("sourceId='").append(sourceId).append('\'');
        sb.append(", targetId='").append(targetId).append('\'');
        sb.append(", sourceObject=").append(sourceObject);
        sb.append(", targetObject=").append(targetObject);
        sb.append(", pathType='").append(pathType).append('\'');
        sb.append(", targetOwnerPid='").append(targetOwnerPid).append('\'');
        // Prints only counts for target attributes and elements; pathAttributes is left out.
        sb.append(", targetAttributes=").append(targetAttributes.size());
        sb.append(", pathElements=").append(pathElements.size());
        sb.append('}');
        return sb.toString();
    }
}
