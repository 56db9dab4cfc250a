/*
 * Stand-in for the PLM kernel's matrix.db.ReviseRelParameters: ownership and attributes of a revised connection
 * (see README: stubs/).
 */
package matrix.db;

public class ReviseRelParameters {

    final String owner, organization, project;
    final AttributeList attributes;

    public ReviseRelParameters(String owner, String organization, String project, AttributeList attributes) {
        this.owner = owner;
        this.organization = organization;
        this.project = project;
        this.attributes = attributes;
    }
}
