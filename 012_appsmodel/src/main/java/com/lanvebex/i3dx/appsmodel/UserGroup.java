package com.lanvebex.i3dx.appsmodel;

import com.lanvebex.i3dx.appsmodel.util.MatrixMQLPattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.LoggerFactory;

/**
 * Manage Matrix User groups for application management
 *
 */
public class UserGroup {
	
	private static final String groupSuffix = "_group";
	
	private static String getGroupName(String manager) {
		
		// The group name is always the manager with "_group" appended, so manager "apps" maps to
		// group "apps_group"; every method here derives the name this way, so changing the suffix
		// orphans existing groups.
		return manager+groupSuffix;
		
	}
	
	/**
	 * Check existence of a group based on manager
	 * @param context Matrix context
	 * @param manager Application main manager
	 * @return true if the group exists, false otherwise or on MQL error
	 * @throws MatrixException
	 */
	public static boolean exists(Context context, String manager) throws MatrixException {
		
		if (manager == null || manager.isEmpty()) {
			return false;
		}
		
		String groupName = getGroupName(manager);
		
		MatrixMQLPattern pattern = new MatrixMQLPattern()
				.listGroup();
		
		MQLCommand Command = new MQLCommand();
		Command.executeCommand(context, pattern.pattern(), new String[] { groupName });
		
		String msError 	= Command.getError();  
		String result	= Command.getResult();
		
		// An MQL error is logged and reported as "does not exist" rather than thrown, so callers
		// cannot tell a failed lookup from a missing group.
		if (msError != null && !msError.isEmpty()) {
			LoggerFactory.getLogger("mqlerror").error(msError.trim());
			return false;
		}
		
		if (result != null) {
			// A prefix test, not equality: if the listing for "apps_group" returns "apps_group2"
			// first, this still reports true, so a group is taken to exist whenever any result
			// starts with the derived name.
			if (result.trim().startsWith(groupName))  {
				return true;
			}
			return false;
		}
		return false;
		
	}
	
	
	/**
	 * Create a group based on manager
	 * @param context Matrix context
	 * @param manager Application main manager
	 * @return true if the group was created, false otherwise
	 * @throws MatrixException
	 */
	public static boolean create(Context context, String manager) throws MatrixException {
		
		if (manager == null || manager.isEmpty()) {
			LoggerFactory.getLogger(UserGroup.class).error("Cannot create a group with NULL or EMPTY manager");
			return false;
		}
		
		String groupName = getGroupName(manager);
		
		MatrixMQLPattern pattern = new MatrixMQLPattern()
				.addGroup();
		
		MQLCommand Command = new MQLCommand();
		Command.executeCommand(context, pattern.pattern(), new String[] { groupName });
		
		String msError = Command.getError();      
		if (msError != null && !msError.isEmpty()) {
			LoggerFactory.getLogger("mqlerror").error(msError.trim());
			return false;
		}
		
		return true;
		
	}
	
	
	/**
	 * Add a user to a group based on manager
	 * @param context Matrix context
	 * @param user login of the user to add in the group.
	 * @param manager Application main manager
	 * @return true if the user was assigned, false otherwise
	 * @throws MatrixException
	 */
	public static boolean addMember(Context context, String user, String manager) throws MatrixException {
		
		if (manager == null || manager.isEmpty() || user == null || user.isEmpty()) {
			return false;
		}
		
		// If not existing, create group
		if (!exists(context, manager)) {
			if (!create(context, manager)) {
				return false;
			}
		}
		
		MatrixMQLPattern pattern = new MatrixMQLPattern()
				.modGroup()
				.assignPerson();
		
		// Argument order must match the pattern placeholders: $1 is the group from modGroup(), $2
		// the person from the appended assign clause.
		List<String> args = new ArrayList<String>();
		args.add(getGroupName(manager));
		args.add(user);
		
		MQLCommand Command = new MQLCommand();
		Command.executeCommand(context, pattern.pattern(), args);
		
		String msError = Command.getError();      
		if (msError != null && !msError.isEmpty()) {
			LoggerFactory.getLogger("mqlerror").error(msError.trim());
			return false;
		}
		
		return true;
		
	}
	
	
	/**
	 * Remove a user from a group based on manager
	 * @param context Matrix context
	 * @param user login of the user to remove from the group.
	 * @param manager Application main manager
	 * @return true if the user was removed or the group does not exist, false otherwise
	 * @throws MatrixException
	 */
	public static boolean removeMember(Context context, String user, String manager) throws MatrixException {
		
		if (manager == null || manager.isEmpty() || user == null || user.isEmpty()) {
			return false;
		}		

		// we need to validate that the user and group exists before anything else
		if (!exists(context, manager)) {
			LoggerFactory.getLogger(UserGroup.class).warn("Group {} does not exist, no need to remove user {}",getGroupName(manager), user);
			return true;
		}
		
		// Unlike addMember, removal checks the person first and returns false for an unknown login
		// instead of letting MQL report it.
		if (!AppsMngtUser.exists(context, user)) {
			LoggerFactory.getLogger(UserGroup.class).error("Cannot remove user {} from {} because user {} does not exist",user,getGroupName(manager),user);
			return false;
		}
		
		MatrixMQLPattern pattern = new MatrixMQLPattern()
				.modGroup()
				.removeAssignPerson();
		
		List<String> args = new ArrayList<String>();
		args.add(getGroupName(manager));
		args.add(user);
		
		MQLCommand Command = new MQLCommand();
		Command.executeCommand(context, pattern.pattern(), args);
		
		String msError = Command.getError();      
		if (msError != null && !msError.isEmpty()) {
			LoggerFactory.getLogger("mqlerror").error(msError.trim());
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Get Users member of the group. 
	 * @param context	Matrix context
	 * @param manager	Application main manager
	 * @return Set of strings corresponding to user login; empty set if group doesn't exist or malformatted manager
	 * @throws MatrixException
	 */
	public static Set<String> getMembers(Context context, String manager) throws MatrixException {
		
		Set<String> members = new HashSet<String>();
		
		if (manager == null || manager.isEmpty()) {
			return members;
		}
		
		MatrixMQLPattern pattern = new MatrixMQLPattern()
				.listGroup()
				.selectPerson();
		
		String groupName = getGroupName(manager);
		
		MQLCommand Command = new MQLCommand();
		Command.executeCommand(context, pattern.pattern(), new String[] { groupName });
		
		String msError 	= Command.getError();  
		String result	= Command.getResult();
		
		// Only lines of the form "person = login" are kept; other lines of the select output are
		// ignored, and the login is trimmed before being added.
		Pattern personPatt = Pattern.compile("^person\\s=\\s(.*)$");
		
		// On error the set returned is the empty one created above, the same result as for a group
		// with no members or a blank manager.
		if (msError != null && !msError.isEmpty()) {
			LoggerFactory.getLogger("mqlerror").error(msError.trim());
			return members;
		} else if (result != null) {
			
			// Splitting on "\n" alone leaves any "\r" at line ends, which the per-line trim
			// removes before matching.
			String[] lines = result.trim().split("\n");
			
			for (String line : lines) {
				Matcher matcher = personPatt.matcher(line.trim());
				if (matcher.matches()) {
					members.add(matcher.group(1).trim());
				}
			}
			
		}
		
		return members;
		
	}
}
