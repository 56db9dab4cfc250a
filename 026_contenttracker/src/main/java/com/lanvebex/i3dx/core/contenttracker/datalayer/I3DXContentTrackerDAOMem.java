package com.lanvebex.i3dx.core.contenttracker.datalayer;

import com.lanvebex.i3dx.core.contenttracker.model.I3DXContainer;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentEntity;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentTag;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXNavigationEntity;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Keeps content, state history, tags, containers and relationship rows in tables of an in-memory
 * HSQLDB database. Every SQL failure is rethrown wrapped in a MatrixException, so callers see a
 * single exception type.
 */
public class I3DXContentTrackerDAOMem implements I3DXContentTrackerDAO {
  private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXContentTrackerDAOMem.class);
  private Connection connection;

  // Using HyperSQL (HSQLDB) as the in-memory database
  I3DXContentTrackerDAOMem() {
    if (this.connection == null) {
      this.init();
    }
  }

  /**
   * Named in-memory HSQLDB databases are shared inside one JVM, so a second instance drops and
   * recreates the tables another instance is still using. Errors are only logged, which leaves the
   * connection null if the connection could not be made.
   */
  private void init() {
    LOGGER.info("Initializing I3DXContentTrackerDAOMem");

    try {
      // Loading the class of the driver

      Class.forName("org.hsqldb.jdbc.JDBCDriver");

      // Connecting to the database
      this.connection = DriverManager.getConnection("jdbc:hsqldb:mem:content_tracker_db", "SA", "");

      // Drop any existing tables, so that repeating the app with the same
      // configuration (aka database) doesn't fail
      this.connection.createStatement().execute("DROP SCHEMA PUBLIC CASCADE");

      // Created the required tables for this database
      this.connection
          .createStatement()
          .executeUpdate(
              "create table ContentHierarchy (ContentId varchar(32) PRIMARY KEY, ModuleId varchar(32), RepoId varchar(32), Kind int)");
      // StateId is the key. ContentId refers back to ContentHierarchy, and the join queries below
      // rely on that link.
      this.connection
          .createStatement()
          .executeUpdate(
              "create table ContentState (StateId varchar(32) PRIMARY KEY, ContentId varchar(32), ContentReference varchar(32),IsDeleted boolean)");
      // There is no key, so the same pair can be stored twice. A state can have several previous
      // states, one row each.
      this.connection
          .createStatement()
          .executeUpdate(
              "create table ContentHistory (StateId varchar(32), PrevStateId varchar(32))");
      // TagName is the primary key, not TagId, so inserting a second tag with the same name fails.
      this.connection
          .createStatement()
          .executeUpdate(
              "create table TagTable (TagId varchar(32), TagName varchar(255) PRIMARY KEY, Kind int)");
      // There is no key here either. A tag is tied to a content and one of its states, and tag
      // rows are matched by TagName.
      this.connection
          .createStatement()
          .executeUpdate(
              "create table TagReference (TagName varchar(255), ContentId varchar(32), ContentStateId varchar(32))");
      this.connection
          .createStatement()
          .executeUpdate(
              "create table ContentRelationshipIndex (ContentId varchar(32), Type varchar(255), FromContentId varchar(32), FromType varchar(255), ToContentId varchar(32), ToType varchar(255), IsCompositional boolean)");
      // ContainerId is the key and ContainerName is unique, so both must be distinct across all
      // containers. The name lookups below depend on that.
      this.connection
          .createStatement()
          .executeUpdate(
              "create table ContainerTable (ContainerId varchar(32) PRIMARY KEY, ParentContainerId varchar(32),ContainerName varchar(255) UNIQUE, Kind int)");
    } catch (Exception e) {
      LOGGER.error("I3DXContentTrackerDAOMem is not correctly initialized", e);
    }
  }

  /**
   * After SHUTDOWN the in-memory data is gone, and later calls on this instance fail with SQL
   * errors.
   */
  public void shutdown() {
    LOGGER.info("Shutting down I3DXContentTrackerDAOMem");

    try {
      if (this.connection != null) {
        this.connection.createStatement().execute("SHUTDOWN");
      }
    } catch (Exception e) {
      LOGGER.error("I3DXContentTrackerDAOMem is not correctly shut down", e);
    }
  }

  /**
   * STORE A CONTENT
   *
   * @param context user context
   * @param content the content entity to be stored
   * @throws MatrixException DB exception
   */
  public void insertContent(Context context, I3DXContentEntity content) throws MatrixException {
    // A duplicate ContentId breaks the primary key and comes back as a MatrixException.
    try {
      PreparedStatement stmt =
          this.connection.prepareStatement("insert into ContentHierarchy values(?,?,?,?)");
      stmt.clearParameters();
      stmt.setString(1, content.getContentId());
      stmt.setString(2, content.getModuleId());
      stmt.setString(3, content.getRepoId());
      // Kind goes in as the text of its int value, and the database converts it into the int
      // column.
      stmt.setString(4, content.getKindAsInt().toString());
      stmt.executeUpdate();
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }

  /**
   * STORE A STATE OF A CONTENT
   *
   * @param context user context
   * @param state the content state to be stored
   * @param prevStates an array containing the id's of all previous state id's
   * @throws MatrixException DB exception
   */
  public void insertContentState(Context context, I3DXContentState state, Collection<String> prevStates)
      throws MatrixException {
    // The state row and its history rows are separate statements with no transaction around them.
    // If a history insert fails, the state row stays.
    try {
      PreparedStatement stmt =
          this.connection.prepareStatement("insert into ContentState values(?,?,?,?)");
      stmt.clearParameters();
      stmt.setString(1, state.getStateId());
      stmt.setString(2, state.getContentId());
      stmt.setString(3, state.getContentReference());
      // The flag goes in as "true" or "false" and is converted into the boolean column.
      stmt.setString(4, String.valueOf(state.isDeleted()));
      stmt.executeUpdate();

      // One history row per previous state. An empty collection stores the state with no history.
      for (String prevState : prevStates) {
        // A new statement is prepared for each previous state.
        PreparedStatement stmtHist =
            this.connection.prepareStatement("insert into ContentHistory values(?,?)");
        stmtHist.clearParameters();
        stmtHist.setString(1, state.getStateId());
        stmtHist.setString(2, prevState);
        stmtHist.executeUpdate();
      }
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }

  /**
   * GET A CONTENT FROM AN ARRAY OF IDS
   *
   * @param context user context
   * @param ids an array containing the content id's
   * @return an array containing the found content entities with the requested id's
   * @throws MatrixException DB exception
   */
  public List<I3DXContentEntity> getContents(Context context, Collection<String> ids)
      throws MatrixException {
    // This pattern repeats through the class: one "?" per id, bound in the same order. For
    // example, three ids give "(?,?,?)", bound at indexes 1, 2 and 3. Here an empty collection
    // returns an empty list without a query. Ids that do not exist simply return no row.
    try {
      List<I3DXContentEntity> resultList = new ArrayList<>();
      if (ids.isEmpty()) {
        return resultList;
      }
      StringJoiner sj = new StringJoiner(",", "(", ")");
      ids.forEach(id -> sj.add("?"));

      try (PreparedStatement stmt =
          this.connection.prepareStatement(
              "select * from ContentHierarchy where ContentId in " + sj.toString())) {
        stmt.clearParameters();
        int i = 1;
        for (String id : ids) {
          stmt.setString(i, id);
          i++;
        }
        try (ResultSet rs = stmt.executeQuery()) {
          while (rs.next()) {
            // Columns are read by position, so they follow the column order of the create statement.
            I3DXContentEntity e =
                new I3DXContentEntity(
                    rs.getString(1), rs.getString(2), rs.getString(3), rs.getInt(4));
            resultList.add(e);
          }
        }
      }

      return resultList;
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }

  /**
   * GET A CONTENT STATE FROM AN ARRAY OF IDS
   *
   * @param context user context
   * @param ids an array containing the content state id's
   * @return an array containing the found content state entities with the requested id's
   * @throws MatrixException DB exception
   */
  public List<I3DXContentState> getContentStates(Context context, Collection<String> ids)
      throws MatrixException {
    // Only states whose content exists in ContentHierarchy are returned, because of the inner
    // join.
    try {
      List<I3DXContentState> resultList = new ArrayList<>();
      if (ids.isEmpty()) {
        return resultList;
      }
      StringJoiner sj = new StringJoiner(",", "(", ")");
      ids.forEach(id -> sj.add("?"));
      PreparedStatement stmt;
      stmt =
          this.connection.prepareStatement(
              "select distinct ContentState.ContentId, ContentHierarchy.ModuleId, ContentHierarchy.RepoId, ContentHierarchy.Kind, "
                  + "ContentState.StateId, ContentState.ContentReference, ContentState.isDeleted  "
                  + "from ContentState inner join ContentHierarchy on ContentState.ContentId = ContentHierarchy.ContentId "
                  + "where ContentState.StateId in "
                  + sj.toString());
      stmt.clearParameters();
      int i = 1;
      for (String id : ids) {
        stmt.setString(i, id);
        i++;
      }
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        I3DXContentState e =
            new I3DXContentState(
                rs.getString(1),
                rs.getString(2),
                rs.getString(3),
                rs.getInt(4),
                rs.getString(5),
                rs.getString(6),
                rs.getBoolean(7));
        resultList.add(e);
      }

      stmt.close();
      return resultList;
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }

  /**
   * RETRIEVE THE CORRESPONDING ID of THE CONTENT REFERENCE
   *
   * @param context user context
   * @param contentRefs an array containing the queried content references
   * @return a map (key, value) pair where the key stands for the content reference,
   * and the value is its corresponding content id
   * @throws MatrixException DB exception
   */
  public Map<String, String> queryContents(Context context, Collection<String> contentRefs) throws MatrixException {
    // If one reference belongs to several contents, only the last row read stays in the map.
    // References that are not found are left out of the map.
    try {
      Map<String, String> result = new HashMap<>();
      if (contentRefs.isEmpty()) {
        return result;
      }
      StringJoiner sj = new StringJoiner(",", "(", ")");
      contentRefs.forEach(id -> sj.add("?"));

      PreparedStatement stmt;
      stmt =
          this.connection.prepareStatement(
              "select distinct ContentReference, ContentId from ContentState where ContentReference in "
                  + sj.toString());
      stmt.clearParameters();
      int i = 1;
      for (String currContentRef : contentRefs) {
        stmt.setString(i, currContentRef);
        i++;
      }
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        result.put(rs.getString(1), rs.getString(2));
      }

      stmt.close();
      return result;
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }

  /**
   * GET THE IDS ASSOCIATED with A CONTENT
   *
   * @param context user context
   * @param contentIds an array containing the queried content ids
   * @return a map (key, value) pair where the key stands for the content id,
   * and the value will be an array containing the id's
   * of all the states belonging to that content id
   * @throws MatrixException DB exception
   */
  public Map<String, Set<String>> getContentStateIds(
      Context context, Collection<String> contentIds) throws MatrixException {
    // Every requested id is put in the map first, with an empty set. That keeps the get below from
    // returning null, and it means a content with no states still shows up as an empty set.
    try {
      Map<String, Set<String>> result = new HashMap<>();
      if (contentIds.isEmpty()) {
        return result;
      }
      StringJoiner sj = new StringJoiner(",", "(", ")");
      contentIds.forEach(
          id -> {
            sj.add("?");
            result.put(id, new HashSet<>());
          });

      PreparedStatement stmt;
      stmt =
          this.connection.prepareStatement(
              "select distinct ContentId, StateId from ContentState where ContentId in "
                  + sj.toString());
      stmt.clearParameters();
      int i = 1;
      for (String currContentId : contentIds) {
        stmt.setString(i, currContentId);
        i++;
      }
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        // Only rows matching a requested id come back, so this key was always put in the map
        // above.
        result.get(rs.getString(1)).add(rs.getString(2));
      }

      stmt.close();
      return result;
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }

  /**
   * GET THE PREVIOUS ID of A STATE
   *
   * @param context user context
   * @param stateIds an array containing the state id's
   * @return a map (key, value) pair where the key stands for the state id,
   * and the value will be an array containing the id's
   * of the previous states of that state
   * @throws MatrixException DB exception
   */
  public Map<String, Set<String>> getPreviousStates(Context context, Collection<String> stateIds)
      throws MatrixException {
    // The map is filled ahead of time, as in getContentStateIds. States with no history map to an
    // empty set.
    try {
      Map<String, Set<String>> result = new HashMap<>();
      if (stateIds.isEmpty()) {
        return result;
      }
      StringJoiner sj = new StringJoiner(",", "(", ")");

      stateIds.forEach(
          stateId -> {
            sj.add("?");
            result.put(stateId, new HashSet<>());
          });

      PreparedStatement stmt;
      stmt =
          this.connection.prepareStatement(
              "select * from ContentHistory where StateId in " + sj.toString());
      stmt.clearParameters();
      int i = 1;
      for (String currentState : stateIds) {
        stmt.setString(i, currentState);
        i++;
      }
      ResultSet rs = stmt.executeQuery();
      // "select *" returns StateId and then PrevStateId, matching the creation order of
      // ContentHistory.
      while (rs.next()) {
        result.get(rs.getString(1)).add(rs.getString(2));
      }

      stmt.close();
      return result;
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }

  /**
   * STORE A TAG
   *
   * @param context user context
   * @param tag the tag entity to be stored
   * @throws MatrixException DB exception
   */
  public void insertTag(Context context, I3DXContentTag tag) throws MatrixException {
    // An existing tag name breaks the TagName key and comes back as a MatrixException.
    try {
      PreparedStatement stmt =
          this.connection.prepareStatement("insert into TagTable values(?,?,?)");
      stmt.clearParameters();
      stmt.setString(1, tag.getId());
      stmt.setString(2, tag.getName());
      stmt.setString(3, tag.getKindAsInt().toString());

      stmt.executeUpdate();
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }

  /**
   * GET TAGS BY NAME
   *
   * @param context user context
   * @param names an array containing the tag names which will be queried
   * @return an array containing the found tag entities
   * @throws MatrixException DB exception
   */
  public List<I3DXContentTag> getTags(Context context, Collection<String> names)
      throws MatrixException {
    try {
      List<I3DXContentTag> resultList = new ArrayList<>();
      if (names.isEmpty()) {
        return resultList;
      }
      StringJoiner sj = new StringJoiner(",", "(", ")");
      names.forEach(name -> sj.add("?"));

      PreparedStatement stmt;
      stmt =
          this.connection.prepareStatement(
              "select * from TagTable where TagName in " + sj.toString());
      stmt.clearParameters();
      int i = 1;
      for (String name : names) {
        stmt.setString(i, name);
        i++;
      }
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        I3DXContentTag e = new I3DXContentTag(rs.getString(1), rs.getString(2), rs.getInt(3));

        resultList.add(e);
      }

      stmt.close();
      return resultList;
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }

  /**
   * Query tags containing pattern
   *
   * @param context
   * @param pattern
   * @return List of tags
   * @throws MatrixException
   */
  public List<I3DXContentTag> searchTags(Context context, String pattern) throws MatrixException {
    try {
      List<I3DXContentTag> resultList = new ArrayList<>();

      PreparedStatement stmt;
      /*
      The LIKE predicate allows for comparisons of character strings whose values aren't specified.
      The % character substitutes for any string of zero or more characters.
      For example,% A% means any string containing at least one A.
       */
      stmt = this.connection.prepareStatement("select * from TagTable where TagName like ?");
      stmt.clearParameters();
      // The pattern is wrapped so it matches anywhere in the name. For example, "ab" becomes
      // "%ab%" and matches "xaby". Any % or _ inside the pattern also act as wildcards.
      stmt.setString(1, "%" + pattern + "%");

      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        I3DXContentTag e = new I3DXContentTag(rs.getString(1), rs.getString(2), rs.getInt(3));

        resultList.add(e);
      }

      stmt.close();
      return resultList;
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }

  /**
   * STORE A TAG REFERENCE
   *
   * @param context user context
   * @param tag the content tag entity
   * @param state the content state entity
   * @throws MatrixException DB exception
   */
  public void insertTagState(Context context, I3DXContentTag tag, I3DXContentState state)
      throws MatrixException {
    // Nothing stops two identical references from being stored.
    try {
      PreparedStatement stmt =
          this.connection.prepareStatement("insert into TagReference values(?,?,?)");
      stmt.clearParameters();
      stmt.setString(1, tag.getName());
      stmt.setString(2, state.getContentId());
      stmt.setString(3, state.getStateId());
      stmt.executeUpdate();
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }

  /**
   * Update the state reference of a tag
   *
   * @param context
   * @param tag
   * @param state
   * @throws MatrixException
   */
  public void updateTagState(Context context, I3DXContentTag tag, I3DXContentState state)
      throws MatrixException {
    // This changes every reference row for the tag and content, whatever state those rows pointed
    // to before. If no row exists, it does nothing.
    try {
      PreparedStatement stmt =
          this.connection.prepareStatement(
              "update TagReference set ContentStateId=? where TagName=? and ContentId=?");
      stmt.clearParameters();
      stmt.setString(1, state.getStateId());
      stmt.setString(2, tag.getName());
      stmt.setString(3, state.getContentId());
      stmt.executeUpdate();
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }

  /**
   * Delete the reference between a state and a tag
   *
   * @param context
   * @param tag
   * @param state
   * @throws MatrixException
   */
  public void deleteTagState(Context context, I3DXContentTag tag, I3DXContentState state)
      throws MatrixException {
    // A row is removed only when tag name, content and state all match. Otherwise nothing changes.
    try {
      PreparedStatement stmt =
          this.connection.prepareStatement(
              "delete from TagReference where TagName=? and ContentId=? and ContentStateId=?");
      stmt.clearParameters();
      stmt.setString(1, tag.getName());
      stmt.setString(2, state.getContentId());
      stmt.setString(3, state.getStateId());
      stmt.executeUpdate();
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }

  /**
   * GET THE STATES OF A TAG
   *
   * @param context user context
   * @param tag the tag for which the respective states should be identified
   * @return an array containing the states of the tag
   * @throws MatrixException DB exception
   */
  public List<I3DXContentState> getTagStates(Context context, I3DXContentTag tag) throws MatrixException {
    // States are found through the tag's name in TagReference, not through TagId.
    try {
      List<I3DXContentState> resultList = new ArrayList<>();
      PreparedStatement stmt;
      stmt =
          this.connection.prepareStatement(
              "select distinct ContentState.ContentId, ContentHierarchy.ModuleId, "
                  + "ContentHierarchy.RepoId, ContentHierarchy.Kind, "
                  + "ContentState.StateId, ContentState.ContentReference, ContentState.IsDeleted "
                  + "from ContentState inner join ContentHierarchy on ContentState.ContentId = ContentHierarchy.ContentId "
                  + "where ContentState.StateId in "
                  + "(select TagReference.ContentStateId from TagReference where TagReference.TagName=?)");
      stmt.clearParameters();
      stmt.setString(1, tag.getName());

      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        I3DXContentState e =
            new I3DXContentState(
                rs.getString(1),
                rs.getString(2),
                rs.getString(3),
                rs.getInt(4),
                rs.getString(5),
                rs.getString(6),
                rs.getBoolean(7));

        resultList.add(e);
      }

      stmt.close();
      return resultList;
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }

  @Override
  public List<I3DXContentState> resolveTagStates(Context context, I3DXContentTag tag, Collection<String> contentIds) throws MatrixException {
    try {
      List<I3DXContentState> resultList = new ArrayList<>();
      // Returns early on null or empty, so the query never gets an empty "()" list.
      if (contentIds == null || contentIds.isEmpty()) {
        return resultList;
      }

      PreparedStatement stmt;

      StringJoiner sj = new StringJoiner(",", "(", ")");
      contentIds.forEach(id -> sj.add("?"));
      stmt =
          this.connection.prepareStatement(
              "select distinct ContentState.ContentId, ContentHierarchy.ModuleId, "
                  + "ContentHierarchy.RepoId, ContentHierarchy.Kind, "
                  + "ContentState.StateId, ContentState.ContentReference, ContentState.IsDeleted "
                  + "from ContentState inner join ContentHierarchy on ContentState.ContentId = ContentHierarchy.ContentId "
                  + "where ContentState.StateId in "
                  + "(select TagReference.ContentStateId from TagReference where TagReference.TagName=? and TagReference.ContentId in "
                  + sj.toString()
                  + ")");
      stmt.clearParameters();

      // The tag name takes index 1, so the content ids start at 2. For example, two ids give
      // "(?,?)", bound at indexes 2 and 3.
      stmt.setString(1, tag.getName());
      int i = 2;
      for (String contentId : contentIds) {
        stmt.setString(i, contentId);
        i++;
      }

      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        I3DXContentState e =
            new I3DXContentState(
                rs.getString(1),
                rs.getString(2),
                rs.getString(3),
                rs.getInt(4),
                rs.getString(5),
                rs.getString(6),
                rs.getBoolean(7));

        resultList.add(e);
      }

      stmt.close();
      return resultList;
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }


  /**
   * STORE and AN I3DXContainer to DB
   *
   * @param context
   * @param containerEntity
   * @throws MatrixException
   */
  public void addContainer(Context context, I3DXContainer containerEntity) throws MatrixException {
    // The parent is checked before the insert. A missing parent is reported here, and a duplicate
    // id or name fails on insert.
    if (!checkParentContainerExistence(context, containerEntity))
      throw new MatrixException("Invalid operation! The repository " + containerEntity.getParentContainerId() + " does not exist");
    try {
      PreparedStatement stmt =
              this.connection.prepareStatement("insert into ContainerTable values(?,?,?,?)");
      stmt.clearParameters();
      stmt.setString(1, containerEntity.getContainerId());
      stmt.setString(2, containerEntity.getParentContainerId());
      stmt.setString(3, containerEntity.getContainerName());
      stmt.setString(4, containerEntity.getKindAsInt().toString());

      stmt.executeUpdate();
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }

  /**
   * RETRIEVE AN Array of I3DXContatiner FROM AN ARRAY OF NAMES
   *
   * @param context
   * @param ids     array containing the I3DXContainer names
   * @return an array containing the found I3DXContainer with the requested names
   * @throws MatrixException
   */
  public List<I3DXContainer> getContainers(Context context, Collection<String> ids) throws MatrixException {
    // The ids are matched against ContainerName, not ContainerId.
    try {
      List<I3DXContainer> resultList = new ArrayList<>();
      if (ids.isEmpty()) {
        return resultList;
      }
      StringJoiner sj = new StringJoiner(",", "(", ")");
      ids.forEach(id -> sj.add("?"));

      String wildCardString = sj.toString();
      PreparedStatement stmt;
      stmt =
          this.connection.prepareStatement(
              "select * from ContainerTable where ContainerName in " + wildCardString);
      stmt.clearParameters();
      int i = 1;
      for (String id : ids) {
        stmt.setString(i, id);
        i++;
      }
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        I3DXContainer e =
                new I3DXContainer(
                        rs.getString(1), rs.getString(2), rs.getString(3), rs.getInt(4));
        resultList.add(e);
      }

      stmt.close();
      return resultList;
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }


  /**
   * Gets Modules of given repositories
   * @param context
   * @param repository the parent container from which modules need to be retreived
   * @return an array containing the child containers of this parent
   * @throws MatrixException
   */
  public List<I3DXContainer> getRepositoryModules(Context context, I3DXContainer repository) throws MatrixException {
    // Returns the direct children of the container, whatever their kind. An unknown id gives an
    // empty list.
    try {
      List<I3DXContainer> resultList = new ArrayList<>();
      PreparedStatement stmt;
      stmt =
              this.connection.prepareStatement(
                      "select * from ContainerTable where ParentContainerId=?");
      stmt.clearParameters();
      stmt.setString(1, repository.getContainerId());
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        I3DXContainer e =
                new I3DXContainer(
                        rs.getString(1), rs.getString(2), rs.getString(3), rs.getInt(4));
        resultList.add(e);
      }
      stmt.close();
      return resultList;
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }

  /**
   * check if the parent container exists
   * module with null parent id is also valid as a repository which is handled here
   * @param context
   * @param containerEntity
   * @return true, if the parent container exists
   * @throws MatrixException
   */
  private Boolean checkParentContainerExistence(Context context, I3DXContainer containerEntity) throws MatrixException {
    // A null or empty parent id always passes, which lets a container with no parent act as a
    // repository.
    try {
      Boolean result = true;
      String parentRepoId = containerEntity.getParentContainerId();

      // only a container with a parent id needs an existing parent repository
      if (parentRepoId != null && !parentRepoId.isEmpty()) {

        // check if any repository entry exist in DB with the ParentRepositoryId
        PreparedStatement stmt;
        stmt =
            this.connection.prepareStatement(
                "select * from ContainerTable where ContainerId=? and kind=?");
        stmt.clearParameters();
        stmt.setString(1, parentRepoId);
        stmt.setInt(2, I3DXContainer.Kind.REPOSITORY.getValue());
        ResultSet rs = stmt.executeQuery();
        if (!rs.next()) result = false;
        stmt.close();
      }
      return result;
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }

  /**
   * check if the  container exists
   * a null or empty id is treated as not existing
   * @param context
   * @param containerId
   * @return true, if the  container exists
   * @throws MatrixException
   */
  private Boolean checkContainerExistence(Context context, String containerId) throws MatrixException {
    // Any kind counts as existing here. Null or empty returns false without running a query.
    try {
      boolean result = false;
      if (containerId != null && !containerId.isEmpty()) {
        // check if any entry exist in DB with the containerId
        PreparedStatement stmt;
        stmt =
                this.connection.prepareStatement(
                        "select * from ContainerTable where ContainerId=?");
        stmt.clearParameters();
        stmt.setString(1, containerId);
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) result =true;
        stmt.close();
      }
      return result;
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }

  /**
   * GET CONTENTS OF MODULE FROM ModuleId
   *
   * @param context    user context
   * @param containerId the ModuleId which will be used to get the corresponding module content
   * @return an array containing the Content of the listed Module
   * @throws MatrixException DB exception
   */
  public List<I3DXContentEntity> getModuleContentFromID(Context context, String containerId) throws MatrixException {
    try {
      List<I3DXContentEntity> resultList = new ArrayList<>();
      // An unknown or empty module id returns an empty list instead of querying contents.
      if (checkContainerExistence(context, containerId)) {
        PreparedStatement stmt;
        stmt =
                this.connection.prepareStatement(
                        "select * from ContentHierarchy where ModuleId=?");
        stmt.clearParameters();
        stmt.setString(1, containerId);
        ResultSet rs = stmt.executeQuery();

        while (rs.next()) {
          I3DXContentEntity e =
                  new I3DXContentEntity(
                          rs.getString(1),
                          rs.getString(2),
                          rs.getString(3),
                          rs.getInt(4));
          resultList.add(e);
        }
        stmt.close();
      }
      return resultList;
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }

  /**
   * GET MODULE ID FROM MODULENAME
   *
   * @param context    user context
   * @param containerName the ModuleName which will be used to find the corresponding Id
   * @return moduleId associated with Module name
   * @throws MatrixException DB exception
   */
  private String getModuleIdFromModuleName(Context context, String containerName) throws MatrixException {
    // Because ContainerName is unique, at most one row matches. When nothing matches, this returns
    // an empty string.
    try {
      PreparedStatement stmt;
      stmt =
          this.connection.prepareStatement(
              "select ContainerID from ContainerTable where ContainerName=?");
      stmt.clearParameters();
      stmt.setString(1, containerName);
      ResultSet rs = stmt.executeQuery();
      String moduleId = "";
      if (rs.next()) {
        moduleId = rs.getString(1);
      }
      stmt.close();
      return moduleId;
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }

  /**
   * GET CONTENTS OF MODULE FROM ModuleName
   *
   * @param context    user context
   * @param containerName the ModuleName which will be used to get the corresponding module content
   * @return an array containing the Content of the listed Module
   * @throws MatrixException DB exception
   */
  public List<I3DXContentEntity> getModuleContentFromName(Context context, String containerName) throws MatrixException {
    List<I3DXContentEntity> resultList = new ArrayList<>();

    //get moduleId from modulename
    String moduleId = getModuleIdFromModuleName(context,containerName);

    // The empty string from the lookup means the name was not found, so the result stays an empty
    // list.
    if (moduleId!=null && !moduleId.isEmpty()) {
      //get content of module with moduleId
      resultList = getModuleContentFromID(context,moduleId);
    }
    return resultList;
  }


  /**
   * STORE A NAVIGATION INDEX
   *
   * @param context    user context
   * @param navIndexEntity the navigation entity to be stored
   * @throws MatrixException DB exception
   */
  public void insertNavigationEntity(Context context, I3DXNavigationEntity navIndexEntity) throws MatrixException {
    try {
      PreparedStatement stmt;
      stmt = this.connection.prepareStatement("insert into ContentRelationshipIndex " + "values(?,?,?,?,?,?,?)");
      stmt.clearParameters();
      stmt.setString(1, navIndexEntity.getContentId());
      stmt.setString(2, navIndexEntity.getType());
      stmt.setString(3, navIndexEntity.getFromContentId());
      stmt.setString(4, navIndexEntity.getFromType());
      stmt.setString(5, navIndexEntity.getToContentId());
      stmt.setString(6, navIndexEntity.getToType());
      // The flag goes in as "true" or "false", the same way as in insertContentState.
      stmt.setString(7, String.valueOf(navIndexEntity.isCompositional()));
      stmt.executeUpdate();
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }

  /**
   * GET NAVIGATION INDEX FROM AN ARRAY OF IDS
   *
   * @param context    user context
   * @param contentIds an array containing the content Ids
   * @return an array containing the found navigation entities with the requested Ids
   * @throws MatrixException DB exception
   */
  public List<I3DXNavigationEntity> getNavigationEntities(Context context, Collection<String> contentIds) throws MatrixException {
    // Matches on the ContentId column only. Use queryNavigationEntities to match on the from or to
    // side.
    try {
      List<I3DXNavigationEntity> resultList = new ArrayList<>();
      if (contentIds.isEmpty()) {
        return resultList;
      }
      StringJoiner sj = new StringJoiner(",", "(", ")");
      contentIds.forEach(id -> sj.add("?"));

      PreparedStatement stmt;
      stmt =
          this.connection.prepareStatement(
              "select * from ContentRelationshipIndex where ContentId in " + sj.toString());
      stmt.clearParameters();
      int i = 1;
      for (String id : contentIds) {
        stmt.setString(i, id);
        i++;
      }
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        I3DXNavigationEntity e =
            new I3DXNavigationEntity(
            rs.getString(1),
            rs.getString(2),
            rs.getString(3),
            rs.getString(4),
            rs.getString(5),
            rs.getString(6),
            rs.getBoolean(7));
        resultList.add(e);
      }

      stmt.close();
      return resultList;
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }


  /**
   * GET FROM/TO CONTENT BASED ON ID
   *
   * @param context    user context
   * @param contentIds an array containing the contents Ids
   * @param isFromId   determines whether fromId or toId should be queried
   * @return an array containing the from/to contents for each content related to given Ids
   * @throws MatrixException DB exception
   */
  @Override
  public List<I3DXNavigationEntity> queryNavigationEntities(Context context,
                                                            Collection<String> contentIds,
                                                            boolean isFromId) throws MatrixException {
    try {
      List<I3DXNavigationEntity> resultList = new ArrayList<>();
      if (contentIds.isEmpty()) {
        return resultList;
      }
      StringJoiner sj = new StringJoiner(",", "(", ")");
      contentIds.forEach(id -> sj.add("?"));

      PreparedStatement stmt;
      // The column name is one of two fixed strings chosen by the flag, and only the ids are bound
      // as parameters.
      String columnName = isFromId? "FromContentId" : "ToContentId";
      stmt =
          this.connection.prepareStatement(
              "select * from ContentRelationshipIndex where " + columnName + " in " + sj.toString());
      stmt.clearParameters();

      int i = 1;
      for (String id : contentIds) {
        stmt.setString(i, id);
        i++;
      }
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        I3DXNavigationEntity e =
            new I3DXNavigationEntity(
                rs.getString(1),
                rs.getString(2),
                rs.getString(3),
                rs.getString(4),
                rs.getString(5),
                rs.getString(6),
                rs.getBoolean(7));
        resultList.add(e);
      }

      stmt.close();
      return resultList;
    } catch (SQLException e) {
      throw new MatrixException(e);
    }
  }
}
