/*
 * Describes a repository or module container by its ID, name and parent container ID, with a kind
 * that converts to and from an int code. The core tracker hands these to the datalayer to register
 * repositories and modules, and to list a repository's modules.
 */
package com.lanvebex.i3dx.core.contenttracker.model;

import java.util.HashMap;
import java.util.Map;

public class I3DXContainer
{
  // Data
  private String name;
  private String containerId;
  private String parentContainerId;
  private Kind kind;

  // Container kind
  public static enum Kind
  {
    REPOSITORY(1),
    MODULE(2);

    private int value;
    private static Map<Integer, Kind> map = new HashMap<>();

    private Kind(int value) {
      this.value = value;
    }

    /**
     * Looks up the int code, e.g. 2 gives MODULE; a code with no constant gives null.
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

  public I3DXContainer(String pId, String name, String refId, Kind kind) {
    this.containerId = pId;
    // The second argument is stored as the parent container ID and the third as the container
    // name, whatever the parameter names say.
    this.parentContainerId = name;
    this.name = refId;
    this.kind = kind;
  }

  public I3DXContainer(String pId, String name, String refId, int kindVal) {
    this.containerId = pId;
    this.parentContainerId = name;
    this.name = refId;
    this.kind = Kind.valueOf(kindVal);
  }

  public String getContainerName()
  {
    return this.name;
  }

  public String getContainerId()
  {
    return this.containerId;
  }

  public String getParentContainerId() {
    return this.parentContainerId;
  }

  public Kind getKind()
  {
    return this.kind;
  }

  public Integer getKindAsInt() {
    return Integer.valueOf(this.kind.getValue());
  }
}
