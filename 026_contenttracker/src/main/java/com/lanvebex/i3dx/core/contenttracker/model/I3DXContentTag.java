/*
 * Holds a tag's ID, name and kind, workspace or snapshot, with the kind convertible to and from
 * its int code. The core tracker creates tags, attaches content states to them and resolves them
 * for given contents.
 */
package com.lanvebex.i3dx.core.contenttracker.model;

import java.util.HashMap;
import java.util.Map;

/**
 * No equals or hashCode is defined, so two tags with the same ID compare equal only if they are
 * the same object.
 */
public class I3DXContentTag
{
  //Data
  private String id;
  private String name;
  private Kind kind;

  public static enum Kind
  {
    WORKSPACE(1),
    SNAPSHOT(2);

    private int value;
    private static Map<Integer, Kind> map = new HashMap<>();

    private Kind(int value) {
      this.value = value;
    }

    /**
     * Code 1 gives WORKSPACE and 2 gives SNAPSHOT; any other code gives null.
     */
    public static Kind valueOf(int kindId) {
      return map.get(Integer.valueOf(kindId));
    }

    public int getValue() {
      return this.value;
    }

    static {
      for (Kind type : values())
        map.put(Integer.valueOf(type.value), type);
    }
  }

  public I3DXContentTag(String id, String name, Kind kind)
  {
    this.id = id;
    this.name = name;
    this.kind = kind;
  }

  public I3DXContentTag(String id, String name, int kindVal) {
    this.id = id;
    this.name = name;
    this.kind = Kind.valueOf(kindVal);
  }
  
  public String getId()
  {
    return this.id;
  }

  public String getName()
  {
    return this.name;
  }

  public Integer getKindAsInt() {
    return Integer.valueOf(this.kind.getValue());
  }

  public Kind getKind()
  {
    return this.kind;
  }

  public String toString() {
    return "I3DXContentTag{id='" + this.id + '\'' + ", name='" + this.name + '\'' + ", kind=" + this.kind + '}';
  }
}
