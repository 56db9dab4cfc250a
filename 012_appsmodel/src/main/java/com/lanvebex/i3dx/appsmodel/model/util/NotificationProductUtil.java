/*
 * Reads notification-product business objects of type MyAppsNotifProduct from the Matrix database
 * through MQL queries and returns them as NotificationProduct models or as NotificationProductDTO
 * pages. The code uses two query stacks. The fetch, fetchDisplayable, count and unread methods use
 * MQLFactory statements run by MQLCommand, and fetch and fetchDisplayable parse the results with
 * MQLParserBus. fetchDisplayableV3 uses MQLDriverV2 and QueryBuilder: it counts the matching rows,
 * fetches rows up to the end of the page, slices that page in memory, then maps the rows through
 * serializeRoleRequest and parse. fetchDisplayable and count share a temporary set named from the
 * user, so count must run after fetchDisplayable for the same user.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriverV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObjectV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.QueryBuilder;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.WhereBuilder;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Notification;
import com.lanvebex.i3dx.appsmodel.model.Notification.Acceptance;
import com.lanvebex.i3dx.appsmodel.model.Notification.Status;
import com.lanvebex.i3dx.appsmodel.model.NotificationProduct;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.NotificationProductDTO.Request;
import com.lanvebex.i3dx.appsmodel.repository.UserRepository;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationProductUtil {
    private static final Logger logger = LoggerFactory.getLogger(NotificationProductUtil.class);    

    /**
     * Returns the first row of the result list, or null when nothing matches. The query is limited
     * to the given environment, product and creator, with acceptance PENDING.
     */
    public static NotificationProduct fetchPending(Matrix matrix, ComputingEnvironment environment, Product product, Person user) throws MQLException, MatrixException {
        Set<Acceptance> acceptances = new HashSet<>();
        acceptances.add(Acceptance.PENDING);
        List<NotificationProduct> notifs = fetch(matrix, environment, product, user, null, acceptances);
        if(notifs.isEmpty()) return null;
        return notifs.iterator().next();
    }

    /**
     * Passes null for environment and product, so only the creator and the PENDING acceptance
     * limit the query.
     */
    public static List<NotificationProduct> fetchPending(Matrix matrix, Person user) throws MQLException, MatrixException {
        Set<Acceptance> acceptances = new HashSet<>();
        acceptances.add(Acceptance.PENDING);
        return fetch(matrix, null, null, user, null, acceptances);
    }

    /**
     * Each non-null, non-empty argument adds one clause, and all the clauses are combined with
     * AND. When every filter is null, the query matches every MyAppsNotifProduct object.
     */
    public static List<NotificationProduct> fetch(Matrix matrix, ComputingEnvironment environment, Product product, Person user, Set<Status> status, Set<Acceptance> acceptances) throws MQLException, MatrixException {
        logger.debug("Fetch notification role on environment {} for role {} for user {}", environment, product, user);
        MQLFactory factory = new MQLFactory();
        MQLWhere where = factory.where();
        // The first clause added must go through where(), and every later clause through
        // andWhere(). This flag tracks which of the two calls applies.
        boolean firstWhere = true;
        if(environment != null){
            String clause = MatrixUtil.attribute("MyAppsNotifEnvironment") + " == '" + environment.getName() + "'";
            if(firstWhere){ 
                where.where(clause);
                firstWhere = false;
            } else {
                where.andWhere(clause);
            }
        }
        if(product != null){
            String clause = MatrixUtil.attribute("MyAppsNotifProductName") + " == '" + product.getName() + "'";
            if(firstWhere){ 
                where.where(clause);
                firstWhere = false;
            } else {
                where.andWhere(clause);
            }
        }
        if(user != null){
            String clause = MatrixUtil.attribute("MyAppsNotifCreator") + " == '" + user.getName() + "'";
            if(firstWhere){ 
                where.where(clause);
                firstWhere = false;
            } else {
                where.andWhere(clause);
            }
        }
        // Joins the statuses into one comma-separated value tested with matchlist. For example,
        // {NEW} gives "(<status attribute> matchlist 'NEW' ',')".
        if(status != null && !status.isEmpty()) {
            StringBuilder clause = new StringBuilder();
            clause.append("(");
            StringBuilder statusString = new StringBuilder();
            for (Status s : status) {
                statusString.append(s.toString()).append(",");
            }
            // Cuts off the trailing comma, so "NEW," becomes "NEW". The set is non-empty here, so
            // lastIndexOf always finds a comma and never returns -1.
            statusString.setLength(statusString.lastIndexOf(","));
            clause.append(MatrixUtil.attribute("MyAppsNotifStatus"));
            clause.append(" matchlist '").append(statusString.toString()).append("' ','");
            clause.append(")");
            if(firstWhere){ 
                where.where(clause.toString());
                firstWhere = false;
            } else {
                where.andWhere(clause.toString());
            }
        }
        // Builds the same kind of matchlist clause as for status. For example, {PENDING} gives
        // "(<acceptance attribute> matchlist 'PENDING' ',')".
        if(acceptances != null && !acceptances.isEmpty()) {
            StringBuilder clause = new StringBuilder();
            clause.append("(");
            StringBuilder acceptancesString = new StringBuilder();
            for (Acceptance a : acceptances) {
                acceptancesString.append(a.toString()).append(",");
            }
            // Cuts off the trailing comma, so "PENDING," becomes "PENDING".
            acceptancesString.setLength(acceptancesString.lastIndexOf(","));
            clause.append(MatrixUtil.attribute("MyAppsNotifAcceptance"));
            clause.append(" matchlist '").append(acceptancesString.toString()).append("' ','");
            clause.append(")");
            // This is the last clause added, so firstWhere does not need to be updated afterwards.
            if(firstWhere){ 
                where.where(clause.toString());
            } else {
                where.andWhere(clause.toString());
            }
        }

        // Selects id plus every attribute key of an empty NotificationProduct, so the columns
        // fetched follow the model's own attribute set.
        MQLStatement statement = factory.tempQuery(factory.businessobject("MyAppsNotifProduct", "*", "*"))
            .where(where)
            .select(factory.select().add("id").addAllAttributes(new NotificationProduct("").getAttributes().keySet()))
            .build();
        Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);       
        
        // Each parsed business object is wrapped in a NotificationProduct, in the order the parser
        // returns them.
        MQLParserBus parser = new MQLParserBus();
        parser.parse(result);
        List<IBusinessObject> bos = parser.getResult();
        List<NotificationProduct> notifications = new ArrayList<>();
        for (IBusinessObject bo : bos) {
            notifications.add(new NotificationProduct(bo));
        }
        return notifications;
	}


	/**
	 * Matches on product name only; product must not be null. Only id, creator, environment and
	 * product name are requested, so other attributes are not read from the database by this
	 * query.
	 */
	public static List<NotificationProduct> fetch(Matrix matrix, Product product) throws MQLException, MatrixException {
        logger.debug("Fetch notification for role {}", product);
        MQLFactory factory = new MQLFactory();
        MQLWhere where = factory.where()
            .where(MatrixUtil.attribute("MyAppsNotifProductName") + " == '" + product.getName() + "'");

        MQLStatement statement = factory.tempQuery(factory.businessobject("MyAppsNotifProduct", "*", "*"))
            .where(where)
            .select(factory.select()
                .add("id")
                .addAttribute("MyAppsNotifCreator")
                .addAttribute("MyAppsNotifEnvironment")
                .addAttribute("MyAppsNotifProductName"))
            .build();
        Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);       
        
        MQLParserBus parser = new MQLParserBus();
        parser.parse(result);
        List<IBusinessObject> bos = parser.getResult();
        List<NotificationProduct> notifications = new ArrayList<>();
        for (IBusinessObject bo : bos) {
            notifications.add(new NotificationProduct(bo));
        }
        return notifications;
    }

    /**
     * @param matrix
     * @param environments
     * @param rowsPerPage
     * @param pageIndex
     * @param filter
     * @param productMap
     * @param extraFilter
     * @return NotificationProductDTO
     * @throws IOException
     * @throws MatrixException
     */
    public static NotificationProductDTO fetchDisplayableV3(Matrix matrix, Set<String> environments, int rowsPerPage,
            int pageIndex, String filter, Map<Product, Product> productMap, String extraFilter)
            throws IOException, MatrixException {
        logger.debug("Fetch displayable v3 notification for environment {}", Util.dump(environments));
        PCS chrono = new PCS("fetch-role-request");
        MQLDriverV2 driver = new MQLDriverV2(matrix.getContext());
        QueryBuilder queryBuilder = MQLQueryFactory.mql()
                .temporary()
                .query()
                .businessobject("MyAppsNotifProduct", "*", "*");
        // This single where clause drives the total count, the page query and the unread count.
        WhereBuilder whereClause = new RoleRequestUtil().generateWhereClause(matrix, environments, filter, productMap, extraFilter);
        chrono.lap("build-where-clause");
        queryBuilder.where(whereClause);
        // Runs before orderby, limit and select are added, so it counts every row that matches the
        // where clause.
        int count = roleRequestCount(driver, queryBuilder);
        chrono.lap("get-count");
        // UserRepository.SetUtils works out the page bounds from the page index, the page size and
        // the total count. end is then used both as the query limit and as the end of the slice.
        int start = UserRepository.SetUtils.getStart(pageIndex);
        int end = UserRepository.SetUtils.getEnd(start, rowsPerPage, count);
        // Rows are sorted newest first by originated and limited to end. The query therefore
        // returns every row from the first one up to the end of the requested page, and the
        // earlier rows are dropped below.
        queryBuilder
            .orderby("-originated")
            .limit(end)
            .select(
                MQLQueryFactory.col().name(),
                MQLQueryFactory.col().originated().generic(),
                MQLQueryFactory.col().modified().generic(),
                MQLQueryFactory.attribute("MyAppsNotifDisplay"),
                MQLQueryFactory.attribute("MyAppsNotifOrderId"),
                MQLQueryFactory.attribute("MyAppsNotifProductName"),
                MQLQueryFactory.attribute("MyAppsNotifSelfExp"),
                MQLQueryFactory.attribute("MyAppsNotifAcceptance"),
                MQLQueryFactory.attribute("MyAppsNotifAcceptee"),
                MQLQueryFactory.attribute("MyAppsNotifCreator"),
                MQLQueryFactory.attribute("MyAppsNotifEnvironment"),
                MQLQueryFactory.attribute("MyAppsNotifStatus"))
            .tcl();

        if (logger.isDebugEnabled()) {
            logger.debug("Mql statement generated : {}", queryBuilder.toString());
        }
        chrono.lap("build-statement");
        List<MQLObjectV2> mqlObjects = driver.execute(queryBuilder);
        chrono.lap("fetch");
        // Keep only the rows of the requested page
        if (start < mqlObjects.size()) {
            // subList returns a view backed by the fetched list, covering the positions from start
            // up to end.
            mqlObjects = mqlObjects.subList(start, end);

        } else {
            // When start is not below the number of fetched rows, the list is left unsliced.
            logger.warn("Pagination issue : Offset is greater then total count of request");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Found {} mqlObject in DB for this query : ", mqlObjects.size());
        }
        List<NotificationProduct> notifications = serializeRoleRequest(mqlObjects);
        chrono.lap("serialize");
        NotificationProductDTO notificationDTO = parse(notifications);
        chrono.lap("parse");
        
        // The total count comes from the count query, not from the size of the page.
        notificationDTO.setCount(count);

        // Counts rows matching the same where clause that also have status NEW and display TRUE.
        int unread = roleRequestUnreadCount(driver, whereClause);
        chrono.lap("get-unread-count");
        notificationDTO.setUnread(unread);
        // Each lap records how long the phase just finished took, and "done" writes the whole
        // timing to the log.
        chrono.lap("done").log();
        return notificationDTO;
    }

    /**
     * Adds status NEW and display TRUE conditions to the given where clause. It then wraps a
     * temporary query on MyAppsNotifProduct in "evaluate expression count TRUE".
     */
    private static int roleRequestUnreadCount(MQLDriverV2 driver, WhereBuilder whereClause) {
        WhereBuilder requestWhereClause = whereClause
            .and(MatrixUtil.attribute("MyAppsNotifStatus")).eq(Status.NEW.name())
            .and(MatrixUtil.attribute("MyAppsNotifDisplay")).eq("TRUE");
        QueryBuilder requestQueryBuilder = MQLQueryFactory.mql()
            .evaluate()
            .expression("count TRUE")
            .on(MQLQueryFactory.mql()
                .temporary()
                .query()
                .businessobject("MyAppsNotifProduct", "*", "*")
                .where(requestWhereClause));

        // driver.process returns the count as text. A reply that is not an integer throws
        // NumberFormatException.
        int unreadCount = Integer.parseInt(driver.process(requestQueryBuilder));
        if (logger.isDebugEnabled()) {
            logger.debug("Where clause generated to retrieve unread count : {}", requestWhereClause.toString());
            logger.debug("Mql statement generated to retrieve unread count : {}", requestQueryBuilder.toString());
            logger.debug("Unread count : {}", unreadCount);
        }
        return unreadCount;
    }

    /**
     * Wraps the query builder as it stands at call time in a count evaluation, so it counts
     * whatever where clause has been set so far.
     */
    private static int roleRequestCount(MQLDriverV2 driver, QueryBuilder queryBuilder) {

        QueryBuilder requestQueryBuilder = MQLQueryFactory.mql()
            .evaluate()
            .expression("count TRUE")
            .on(queryBuilder);
        if (logger.isDebugEnabled()) {
            logger.debug("Mql statement generated to retrieve count : {}", requestQueryBuilder.toString());
        }
        int count = Integer.parseInt(driver.process(requestQueryBuilder));
        if (logger.isDebugEnabled()) {
            logger.debug("Count : {}", count);
        }
        return count;
    }

    /**
     * Copies each notification's fields one to one into a Request, keeping the input order. Count
     * and unread are left for the caller to set. An empty list gives a DTO with an empty request
     * list.
     */
    public static NotificationProductDTO parse(List<NotificationProduct> notifications) {
        if (logger.isDebugEnabled()) {
            logger.debug("Parsing BO into DTO : {} requests to parse", notifications.size());
        }
        NotificationProductDTO notificationDTO = new NotificationProductDTO();
        List<Request> roleRequests = new ArrayList<>();
        notifications.forEach(notify -> {
            Request roleRequest = new Request();
            roleRequest.setName(notify.getName());
            roleRequest.setCreated(notify.getCreated());
            roleRequest.setModified(notify.getModified());
            roleRequest.setDisplay(notify.isDisplay());
            roleRequest.setOrderId(notify.getOrderId());
            roleRequest.setProductName(notify.getProduct());
            roleRequest.setSelfExp(notify.isSelfExperience());
            roleRequest.setAcceptance(notify.getAcceptance());
            roleRequest.setAcceptee(notify.getAcceptee());
            roleRequest.setCreator(notify.getCreator());
            roleRequest.setEnvironment(notify.getEnvironment());
            roleRequest.setStatus(notify.getStatus());
            roleRequests.add(roleRequest);
        });
        notificationDTO.setListOfRequests(roleRequests);
        if (logger.isDebugEnabled()) {
            logger.debug("Parsing BO into DTO : {} requests parsed", notificationDTO.getListOfRequests().size());
        }
        return notificationDTO;
    }

    /**
     * Maps each row to a NotificationProduct in the same order. When debug is on, it also logs
     * every mapped attribute.
     */
    public static List<NotificationProduct> serializeRoleRequest(List<MQLObjectV2> mqlObjectList) {
        List<NotificationProduct> notifications = new ArrayList<>();
        mqlObjectList.forEach(mqlObject -> {
            logger.debug(mqlObject.toString());
            NotificationProduct notification = notificationProductConstructorHelper(mqlObject);
            notifications.add(notification);
            if (logger.isDebugEnabled()) {
                logger.debug("**********Corresponding Role Request after mapping************** : ");
                logger.debug("name : {}", notification.getName());                    
                logger.debug("Created : {}", notification.getCreated());                    
                logger.debug("Modified : {}", notification.getModified());                    
                notification.getAttributes()
                    .getAttributes()
                    .forEach((key, value) -> {
                        logger.debug("{} : {}", key, value);
                    });                        
                logger.debug("***************************************************");
            }

        });
        return notifications;
    }

    /**
     * Each field is set only when the row has that key, so a column the query did not select
     * leaves the NotificationProduct's own value unchanged. The keys match the columns selected in
     * fetchDisplayableV3.
     */
    private static NotificationProduct notificationProductConstructorHelper(MQLObjectV2 mqlObject) {
        NotificationProduct notification = new NotificationProduct(mqlObject.attributeAsString("name"));
		// Dates are read from the generic-format originated and modified columns and converted by
		// RoleRequestUtil.parseDate.
		if (mqlObject.hasAttribute("originated.generic")) {
			notification.setCreated(
				RoleRequestUtil.parseDate(mqlObject.attributeAsString("originated.generic")));
        }
        if (mqlObject.hasAttribute("modified.generic")) {
			notification.setModified(
				RoleRequestUtil.parseDate(mqlObject.attributeAsString("modified.generic")));
        }
        if (mqlObject.hasAttribute("MyAppsNotifDisplay")) {
            // Boolean.parseBoolean returns true only for "true" in any letter case, so any other
            // text becomes false.
            notification.setDisplay(Boolean.parseBoolean(
                mqlObject.attributeAsString("MyAppsNotifDisplay")));
        }
        if (mqlObject.hasAttribute("MyAppsNotifOrderId")) {
            notification.setOrderId(mqlObject.attributeAsString("MyAppsNotifOrderId"));
        }
        if (mqlObject.hasAttribute("MyAppsNotifProductName")) {
            notification.setProduct(mqlObject.attributeAsString("MyAppsNotifProductName"));
        }
        if (mqlObject.hasAttribute("MyAppsNotifSelfExp")) {
            notification.setSelfExperience(Boolean.parseBoolean(
                mqlObject.attributeAsString("MyAppsNotifSelfExp")));
        }
        if (mqlObject.hasAttribute("MyAppsNotifAcceptance")) {
            // valueOf needs the exact name of an Acceptance constant; any other text throws
            // IllegalArgumentException.
            notification.setAcceptance(Notification.Acceptance.valueOf(
                mqlObject.attributeAsString("MyAppsNotifAcceptance")));
        }
        if (mqlObject.hasAttribute("MyAppsNotifAcceptee")) {
            notification.setAcceptee(mqlObject.attributeAsString("MyAppsNotifAcceptee"));
        }
        if (mqlObject.hasAttribute("MyAppsNotifCreator")) {
            notification.setCreator(mqlObject.attributeAsString("MyAppsNotifCreator"));
        }
        if (mqlObject.hasAttribute("MyAppsNotifEnvironment")) {
            notification.setEnvironment(mqlObject.attributeAsString("MyAppsNotifEnvironment"));
        }
        if (mqlObject.hasAttribute("MyAppsNotifStatus")) {
            // valueOf needs the exact name of a Status constant; any other text throws
            // IllegalArgumentException.
            notification.setStatus(Notification.Status.valueOf(
                mqlObject.attributeAsString("MyAppsNotifStatus")));
        }
        return notification;
    }


	
	/**
	 * Stores the displayable notifications for the given environments into a temporary set, newest
	 * first. It then prints only the requested range of that set.
	 */
	public static List<NotificationProduct> fetchDisplayable(Matrix matrix, Set<String> environments, int quantity, int startIndex) throws MQLException, MatrixException {
        logger.debug("Fetch displayable notification for environment {}", Util.dump(environments));
        // The set name depends only on the user, so every call for the same user writes to the
        // same set. count reads this set later and deletes it.
        String tempTable = "notif_role_" + matrix.getUser();

        MQLFactory factory = new MQLFactory();
        MQLWhere where = factory.where();
        boolean rootAdded = false;
        // The environment tests are combined with OR. The first test uses where() and each later
        // one uses orWhere().
        for (String envName : environments) {
            if(rootAdded) {
				where.orWhere(
					MatrixUtil.attribute("MyAppsNotifEnvironment") + " == \"" + envName + "\"");
            } else {
                where.where(
					MatrixUtil.attribute("MyAppsNotifEnvironment") + " == \"" + envName + "\"");
                rootAdded = true;
            }
        }
        // Keeps only objects whose display attribute is TRUE, combined with the environment OR
        // group.
        MQLStatement execStmt = factory.tempQuery(factory.businessobject("MyAppsNotifProduct", "*", "*"))
            .where(factory.where()
                .where(MatrixUtil.attribute("MyAppsNotifDisplay") + " == TRUE")
                .andWhere(where.clause()))
            .orderby("-originated")
            .into(tempTable)
            .build();
        // This step only fills the temporary set; its rows are read by the print statement below.
        MQLCommand.executeBool(matrix.getContext(), execStmt);       

        // Prints a slice of the set from startIndex to startIndex + quantity. For example,
        // startIndex 20 and quantity 10 give start 20 and end 30.
        MQLStatement printStmt = factory.print()
            .set(tempTable)
            .select(factory.select()
                .add("id")
                .add("originated.generic")
                .add("modified.generic")
                .addAllAttributes(new NotificationProduct("").getAttributes().keySet()))
            .start(startIndex)
            .end(startIndex + quantity)
            .build();
        Reader result = MQLCommand.executeStreamed(matrix.getContext(), printStmt);       
        logger.debug("notification execute finish");

        MQLParserBus parser = new MQLParserBus();
        // The first line of the print output is skipped before the remaining lines are parsed as
        // business objects.
        parser.skipFirstLine();
        parser.parse(result);
        logger.debug("notification parse finish");
        List<IBusinessObject> bos = parser.getResult();
        List<NotificationProduct> notifications = new ArrayList<>();
        for (IBusinessObject bo : bos) {
            logger.debug("notification bo {} ", bo.dump());
            notifications.add(new NotificationProduct(bo));
        }
        return notifications;
    }

    /**
     * Counts the objects in the per-user temporary set, then deletes that set. It must therefore
     * follow fetchDisplayable for the same user, and a second call has no set left to read.
     */
    public static int count(Matrix matrix) throws MQLException, MatrixException, NumberFormatException {
        String tempTable = "notif_role_" + matrix.getUser();
        MQLFactory factory = new MQLFactory();
        // The count is evaluated and parsed before the delete statement runs, so the delete cannot
        // affect the returned value.
        int result = Integer.parseInt(MQLCommand.execute(matrix.getContext(),
            factory.evaluate()
                .expression("count TRUE")
                .on()
                .criteria()
                .set(tempTable)
                .build()));
                
        // Delete the temporary set filled by fetchDisplayable
        MQLStatement del = factory.delete()
            .set(tempTable)
            .build(); 
        MQLCommand.executeBool(matrix.getContext(), del);    
        return result; 
    }

    /**
     * Counts objects in any of the given environments that have status NEW and display TRUE. It
     * uses a temporary query inside a count evaluation and does not touch the per-user set.
     */
    public static int unread(Matrix matrix, Set<String> environments)
        throws MQLException, MatrixException, NumberFormatException {
        MQLFactory factory = new MQLFactory();
        MQLWhere envWhere = factory.where();
        boolean rootAdded = false;
        for (String envName : environments) {
            if (rootAdded) {
				envWhere.orWhere(
					MatrixUtil.attribute("MyAppsNotifEnvironment") + " == '" + envName + "'");
            } else {
                envWhere.where(MatrixUtil.attribute("MyAppsNotifEnvironment") + " == '" + envName + "'");
                rootAdded = true;
            }
        }
        // The environment OR group is added as one clause, and the status and display conditions
        // are combined with it by AND.
        MQLWhere where = factory.where()
            .where(envWhere.clause())
            .andWhere(MatrixUtil.attribute("MyAppsNotifStatus") + " == '" + Status.NEW.toString() + "'")
            .andWhere(MatrixUtil.attribute("MyAppsNotifDisplay") + " == TRUE");

        MQLStatement stmt = factory.evaluate()
            .expression("count TRUE")
            .on()
            .criteria()
            .tempquerybus(factory.tempQuery(factory.businessobject("MyAppsNotifProduct", "*", "*"))
                .where(where))
            .build();        
        return Integer.parseInt(MQLCommand.execute(matrix.getContext(), stmt));
	}
	
	/**
	 * Loads one notification by name. It returns it only if its environment equals the given
	 * environment's name or its linked environment; otherwise it throws AccessDeniedException.
	 */
	public static NotificationProductDTO fetchSingle(Matrix matrix, String name, ComputingEnvironment environment) throws MQLException, MatrixException, AccessDeniedException {
		NotificationProduct notify = new NotificationProduct(name);
        matrix.fetch(notify);
        if (logger.isDebugEnabled()) {
            logger.debug("Request found : {}", notify.dump());
        }
        if (notify.getEnvironment().equals(environment.getName())
				||
                notify.getEnvironment().equals(environment.getLinkedEnvironment())) {
            NotificationProductDTO dto = parse(Arrays.asList(notify));
            // The DTO holds exactly this one notification, so count is 1 and unread is 1 only when
            // its status is NEW.
            dto.setCount(1);
            dto.setUnread(notify.getStatus().equals(Status.NEW) ? 1 : 0);
            return dto;
        }
        logger.error(
            "Notification {} is on environment {} but can only show notifications on environments {} {}",
            notify, notify.getEnvironment(), environment.getName(), environment.getLinkedEnvironment());
        // Runs on the denial path after the error is logged and before the exception is thrown.
        matrix.abortIfActive();
        throw new java.nio.file.AccessDeniedException(
            String.format("Notification %s is on environment %s but can only show notifications on environments %s %s",
                notify, notify.getEnvironment(), environment.getName(), environment.getLinkedEnvironment()));
	}

}
