/*
 * Identifies one tracked content by its ID, together with the module and repository it belongs to
 * and a kind that is built from, and exported as, an int code. Identity rests on the content ID
 * alone, and I3DXContentState extends this class to add a state ID.
 */
package com.lanvebex.i3dx.core.contenttracker.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class I3DXContentEntity
{
  //Data
  private Kind kind;
  private String contentId;
  private String moduleId;
  private String repoId;

  // Content kind
  public static enum Kind
  {
    ATOM_BO(1),
    ATOM_REL(2),
    ATOM_COMP(3);

    private int value;
    private static Map<Integer, Kind> map = new HashMap<>();

    private Kind(int value) {
      this.value = value;
    }

    /**
     * Code 3 gives ATOM_COMP; a code with no constant gives null, which getKindAsInt cannot turn
     * back into an int.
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

  public I3DXContentEntity(String contentId, String moduleName, String repoName, Kind k) {
    this.kind = k;
    this.contentId = contentId;
    // moduleName and repoName are stored as the module and repository IDs.
    this.moduleId = moduleName;
    this.repoId = repoName;
  }

  public I3DXContentEntity(String contentId, String moduleName, String repoName, int kindVal) {
    this.kind = Kind.valueOf(kindVal);
    this.contentId = contentId;
    this.moduleId = moduleName;
    this.repoId = repoName;
  }

  public Kind getKind()
  {
    return this.kind;
  }

  public Integer getKindAsInt() {
    return Integer.valueOf(this.kind.getValue());
  }

  public String getContentId()
  {
    return this.contentId;
  }

  public String getModuleId()
  {
    return this.moduleId;
  }

  public String getRepoId()
  {
    return this.repoId;
  }

  public boolean equals(Object o) {
    if (this == o)
      return true;
    if ((o == null) || (!(o instanceof I3DXContentEntity)))
      return false;
    I3DXContentEntity that = (I3DXContentEntity)o;
    // Only contentId counts here: two entities with the same ID but a different kind, module or
    // repository are equal, and hashCode hashes that ID alone to match.
    return Objects.equals(this.contentId, that.contentId);
  }

  public int hashCode() {
    return Objects.hash(new Object[] {
      this.contentId
    });
  }

  public String toString() {
    return "I3DXContentEntity{kind=" + this.kind + ", contentId='" + this.contentId + '\'' + ", moduleId='" + this.moduleId + '\'' + ", repoId='" + this.repoId + '\'' + '}';
  }
}
