/*
 * Turns stored audit event records (AuditEventDTO) into the paged AuditEventsV2 view and resolves
 * the people, roles, apps and locations they mention. hydrate runs first and gives each record an
 * event with id, type, category, a localized message template and date and time.
 * hydratePersonAndMessageContent then finds each event's record again by id and adds administrator
 * details and type-specific message content. searchAndSort works on that result: when events are
 * present but their count is 0 it filters them by the query, then it sorts by category or admin
 * name and cuts one page by LIMIT and OFFSET. Display lookups such as fetchUserV2, fetchPerson and
 * buildInviteUserTooltip fall back to the input text on failure, and the hydrate stages log and
 * continue per event rather than throw.
 */
package com.lanvebex.i3dx.appsservices.util;

import static com.lanvebex.i3dx.appsmodel.model.util.AuditEventUtil.AuditEventFilter.LIMIT;
import static com.lanvebex.i3dx.appsmodel.model.util.AuditEventUtil.AuditEventFilter.OFFSET;
import static com.lanvebex.i3dx.appsmodel.model.util.AuditEventUtil.AuditEventFilter.QUERY;
import static com.lanvebex.i3dx.appsmodel.model.util.AuditEventUtil.AuditEventFilter.SORT_BY;
import static com.lanvebex.i3dx.appsmodel.model.util.AuditEventUtil.AuditEventFilter.SORT_DIRECTION;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Role;
import com.lanvebex.i3dx.appsmodel.model.util.AuditEventDTO;
import com.lanvebex.i3dx.appsmodel.model.util.AuditEventUtil;
import com.lanvebex.i3dx.appsmodel.model.util.AuditEventUtil.AuditEventFilter;
import com.lanvebex.i3dx.appsmodel.model.util.AuditEventUtil.Category;
import com.lanvebex.i3dx.appsmodel.model.util.AuditEventUtil.DataKey;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.dto.AuditEventsV2;
import com.lanvebex.i3dx.appsservices.dto.AuditEventsV2.AuditEventV2;
import com.lanvebex.i3dx.appsservices.dto.AuditEventsV2.AuditEventV2.MessageContentObject;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only instance state is packagingServices; everything else comes in through method arguments,
 * including the per-call person cache in hydratePersonAndMessageContent.
 */
public class AuditEventsHelper {

    private static Logger _LOG = LoggerFactory.getLogger(AuditEventsHelper.class);
    /**
     * Null until setPackagingServices is called or buildRoleAppMessageContent first needs a
     * product title and creates one; after that the same instance is reused by later calls.
     */
    private PackagingServices packagingServices;

    /**
     * Builds one AuditEventV2 per record, in input order. Each field is set inside its own try, so
     * a failure leaves only that field unset (or, for the template, a fixed error text) and the
     * event is still added. The result's count is overwritten by every record, so the value of the
     * last record remains; an empty list leaves the count untouched and the event list empty.
     */
    public AuditEventsV2 hydrate(List<AuditEventDTO> data,
            Map<AuditEventFilter, Object> initialQueryParams, Matrix matrixProvider, DateFormatter dateFormatter) {
        if (_LOG.isDebugEnabled()) {
            _LOG.debug("AuditEvents.hydrate");            
        }
        final AuditEventsV2 auditEventsDTO = new AuditEventsV2();
        data.forEach(auditEventDTO -> {
            auditEventsDTO.setCount(auditEventDTO.getCount());
            final AuditEventV2 auditEventV2 = new AuditEventV2();
            try {
                auditEventV2.setId(auditEventDTO.getEventId());
            } catch (Exception eventIdException) {
                _LOG.error("Failed to set Event id, data could be corrupted : {}", eventIdException);
            }
            try {
                auditEventV2.setEventType(auditEventDTO.getEventType());
            } catch (Exception eventIdException) {
                _LOG.error("Failed to set event type {} of event id {} for the reason: {}", auditEventDTO.getEventType(), auditEventDTO.getEventId(), eventIdException);
            }            
            try {
                // valueOf throws IllegalArgumentException for a type string that is not an
                // AuditEventType constant; the catch then leaves the category unset, and later
                // category sorting or matching will not find the event under any category.
                auditEventV2.setCategory(AuditEventType.whichCategory(AuditEventType.valueOf(auditEventDTO.getEventType())).name());
            } catch (Exception eventIdException) {
                _LOG.error("Failed to determine Category for event id {} for the event type {} for the reason: {}", auditEventDTO.getEventId(),auditEventDTO.getEventType(), eventIdException.getMessage());
            }
            try {
                // The catalog follows the locale of the Matrix context, and the payload string
                // must parse as a JSON object; a payload that is not an object makes readObject
                // throw, and the catch puts the fixed error text in the template.
                Locale locale = matrixProvider.getContext().getLocale();
            	NLSCatalog messages = getNlsCatalogue("i3DXAppsMngt", locale);            	
                JsonObject payload =  Json.createReader(new StringReader(auditEventDTO.getPayload())).readObject();
                auditEventV2.setMessageTemplate(AuditEventType.valueOf(auditEventDTO.getEventType()).getMessageTemplate(messages, payload));
            } catch (Exception messageTemplateException) {
                _LOG.error("Failed to build event log message for event id : {} for reason :",auditEventDTO.getEventId(), messageTemplateException);
                // This fixed text is also what matchMessageTemplateAndPayload later compares
                // against the query for this event.
                auditEventV2.setMessageTemplate("Error, failed to build event log message");
            }
            try {
                // Date and time are derived from the same ISO conversion in two separate tries, so
                // one can fail while the other is set; extractDate and extractTime each format the
                // resulting Date with their own pattern.
                auditEventV2.setDate(extractDate(AuditEventUtil.serialize(dateFormatter.getISO(auditEventDTO.getDateTime()))));
            } catch (Exception dateFailed) {
                _LOG.error("Failed to extract date for the event with id : {} for reason : {}", auditEventDTO.getEventId(), dateFailed.getMessage());
            }
            try {
                auditEventV2.setTime(extractTime(AuditEventUtil.serialize(dateFormatter.getISO(auditEventDTO.getDateTime()))));
            } catch (Exception timeFailed) {
                _LOG.error("Failed to extract time for the event with id : {} for reason : {}", auditEventDTO.getEventId(), timeFailed.getMessage());
            }
            // Added regardless of which fields failed above, so the output holds exactly one event
            // per input record.
            auditEventsDTO.addEvent(auditEventV2);
        });
        if(_LOG.isDebugEnabled())_LOG.debug("AuditEvents.hydrate : Hydrate method return {} events and the count of this request is  {}", auditEventsDTO.getEvents().size(), auditEventsDTO.getCount());
        return auditEventsDTO;
    }
    
    /**
     * Expects events built by hydrate from the same data list, since each event is matched back to
     * its record by id; events with no matching record are only logged. The person cache lives for
     * this call only, so an admin user id shared by several events triggers one lookup per call.
     * The passed AuditEventsV2 is changed in place and returned.
     */
    public AuditEventsV2 hydratePersonAndMessageContent(List<AuditEventDTO> data, AuditEventsV2 auditEventsDTO, Matrix matrixProvider){
        final Map<String,Person> fetchedPersons = new HashMap<String,Person>();
        auditEventsDTO.getEvents().forEach(auditEventV2 -> {
            final Optional<AuditEventDTO> auditEventDTO = AuditEventDTO.findById(data, auditEventV2.getId());
            if(auditEventDTO.isPresent()){
                addAdminInfo(auditEventV2, auditEventDTO.get(), matrixProvider, fetchedPersons);
                try {
                	// The payload is copied into a builder so that PLATFORM_NAME can be added
                	// before the type-specific content builder runs; a parse or build failure
                	// instead appends one content entry holding a fixed error text.
                	JsonObjectBuilder jsonObjectBuilder = convertToJsonObjectBuilder(auditEventDTO.get().getPayload());
                	jsonObjectBuilder.add(DataKey.PLATFORM_NAME.name(), auditEventDTO.get().getPlatform());                    
                    auditEventV2.setMessageContent(buildMessageContent(AuditEventType.valueOf(auditEventDTO.get().getEventType()), jsonObjectBuilder.build(), 
                            matrixProvider));
                } catch (Exception messageContentException) {
                    _LOG.error("Failed to build event log message content for event id : {} for reason : {}",auditEventDTO.get().getEventId(), messageContentException);
                    final MessageContentObject messContentObj = new MessageContentObject();
                    messContentObj.setText("Error, failed to build event log message content");
                    auditEventV2.addMessageContent(messContentObj);
                }
            }else{
                _LOG.warn("hydratePersonAndMessageContent failed to find event with id {}", auditEventV2.getId());
            }
        });        
        return auditEventsDTO;
    }
    
	/**
	 * Decides what to do from two signals: a sort is requested whenever SORT_BY is anything other
	 * than DATE_TIME, and a search is inferred when events exist but the count is 0. SORT_BY must
	 * be present in the map, as toString is called on it.
	 */
	public AuditEventsV2 searchAndSort(AuditEventsV2 auditEventsDTO, Map<AuditEventFilter, Object> initialQueryParams,
			List<AuditEventDTO> data) {
		boolean sortByDateTime = initialQueryParams.get(SORT_BY).toString().equalsIgnoreCase(AuditEventUtil.SortBy.DATE_TIME.name());
		boolean sortRequested = !sortByDateTime;
		// A zero count with events present is the marker that the query still has to be applied
		// here; with an empty event list no search runs even if a query was given.
		boolean searchRequested = !auditEventsDTO.getEvents().isEmpty() && 0 == auditEventsDTO.getCount();
		AuditEventsV2 returnedValue;
		AuditEventsV2 searchResult = new AuditEventsV2();

        if (searchRequested) {
        	// QUERY must be non-null when a search runs, as it is lowercased below. The event-type
        	// and category matchers get the raw query, while the template and payload matcher gets
        	// it lowercased with all whitespace removed, e.g. "Add Member" becomes "addmember".
        	String query = (String) initialQueryParams.get(QUERY);
            _LOG.debug("Apply search for query : {}", query);            
            // The three matchers append to the same result in turn. An event that matches more
            // than one of them is kept only once before the count is set below.
            searchResult = matchEventType(searchResult, auditEventsDTO, query);
            searchResult = matchCategory(searchResult, auditEventsDTO, query);
            searchResult = matchMessageTemplateAndPayload(searchResult, auditEventsDTO, query.toLowerCase().replaceAll("\\s+", ""), data);
            searchResult.setEvents(searchResult.getEvents().stream().distinct().collect(Collectors.toList()));
            // The count is the number of distinct matches before paging, so the caller sees the
            // full hit count while the events are cut down to one page below.
            searchResult.setCount(searchResult.getEvents().size());
            returnedValue = searchResult;
        } else {
            returnedValue = auditEventsDTO;
        }
        
        // An empty list skips sorting; for a search with DATE_TIME order, sortByColumn hands the
        // list back in its current order.
        if ((sortRequested || searchRequested) && ! returnedValue.getEvents().isEmpty() ) {
        	returnedValue = sortByColumn(returnedValue, initialQueryParams);            
        } 

		// Paging runs only when this method changed or re-sorted the list; with date-time order
		// and no search, the input passes through as it came. LIMIT and OFFSET are cast to
		// Integer, so they must be stored as Integer values.
		if (searchRequested || sortRequested) {
			returnedValue = pagination(returnedValue, (Integer) initialQueryParams.get(LIMIT),
					(Integer) initialQueryParams.get(OFFSET));
		}
		if (_LOG.isDebugEnabled() && (searchRequested || sortRequested)) {
			_LOG.debug("Search and sort result count : {}, and current page contain {} events",
					returnedValue.getCount(), returnedValue.getEvents().size());
		}
        return returnedValue;
    }
    
    /**
     * Cuts the list to at most limit events starting at offSet, and pulls an offset past the end
     * back to the start of the last page. Example: 23 events, limit 10: maxOffset = 22 / 10 * 10 =
     * 20, so offset 30 becomes 20 and the page holds events 20 to 22. limit is a divisor and must
     * be non-zero. For an empty list (0 - 1) / limit truncates to 0, so maxOffset is 0 and nothing
     * is cut.
     */
    private AuditEventsV2 pagination(AuditEventsV2 searchResult, Integer limit, Integer offSet) {
		List<AuditEventV2> result = searchResult.getEvents();
		if (_LOG.isDebugEnabled())
			_LOG.debug("Apply pagination input size is : {}", result.size());

		int maxOffset = (result.size() - 1) / limit * limit;
		if (offSet > maxOffset) {
			offSet = maxOffset;
		}
		// With more than limit events left after offSet, exactly limit are taken; otherwise the
		// tail is taken. Example: 23 events, offset 10: 13 remain, so events 10 to 19 form the
		// page. subList returns a view backed by the input list.
		if (offSet > 0) {
			if (result.size() - offSet > limit) {
				if (_LOG.isDebugEnabled())
					_LOG.debug(
							"Adapting list AuditEvent object found for pagination : get from {}th AuditEvent object (include) to {}th AuditEvent object (exclude), maxOffset is {}",
							offSet, limit + offSet, maxOffset);
				result = result.subList(offSet, limit + offSet);
			} else {
				if (_LOG.isDebugEnabled())
					_LOG.debug(
							"Adapting list AuditEvent object found for pagination : get from {}th AuditEvent object (include) to {}th AuditEvent object (exclude), maxOffset is {}",
							offSet, result.size(), maxOffset);
				result = result.subList(offSet, result.size());
			}
		} else if (offSet == 0 && result.size() > limit) {
			if (_LOG.isDebugEnabled())
				_LOG.debug(
						"Adapting list AuditEvent object found for pagination : get from first AuditEvent object (include) to {}th AuditEvent object (exclude), maxOffset is {}",
						limit, maxOffset);
			result = result.subList(0, limit);
		}
		searchResult.setEvents(result);
		if (_LOG.isDebugEnabled()) {
			_LOG.debug("Apply pagination output count is {}, size is : {}", searchResult.getCount(), result.size());
		}
		return searchResult;
	}

	/**
	 * Handles CATEGORY and ADMIN_NAME; any other SORT_BY value returns the input unchanged.
	 * SORT_DIRECTION must be non-null, and the sorters treat only "asc" (any case) as ascending,
	 * so every other value sorts descending.
	 */
	private AuditEventsV2 sortByColumn(AuditEventsV2 searchResult, Map<AuditEventFilter, Object> initialQueryParams) {

		String sortBy = (String) initialQueryParams.get(SORT_BY);
        String sortDirection = (String) initialQueryParams.get(SORT_DIRECTION);
		List<AuditEventV2> result = new ArrayList<AuditEventsV2.AuditEventV2>();
        if (sortBy.equalsIgnoreCase(AuditEventUtil.SortBy.CATEGORY.name())) {
            result = sortByCategory(searchResult.getEvents(), sortDirection);
        } else  if (sortBy.equalsIgnoreCase(AuditEventUtil.SortBy.ADMIN_NAME.name())){
            result = sortByAdminName(searchResult.getEvents(), sortDirection);            
        } else {
            _LOG.debug("Sort by date time not impl yet after search");
            return searchResult;
        }        
        searchResult.setEvents(result);
        if(_LOG.isDebugEnabled())_LOG.debug("Sorted result has : {} events", searchResult.getEvents().size());
        return searchResult;
    }
    
    /**
     * Builds the distinct lowercased keys (the admin last name when the event has a name, else the
     * administrator text), sorts them alphabetically, then scans the whole source once per key, so
     * cost grows with keys times events. Events with the same key keep their source order.
     * Example: keys "martin" and "dupont" sort to dupont, martin; ascending emits the dupont
     * events first, descending the martin events first.
     */
    private List<AuditEventV2> sortByAdminName(List<AuditEventV2> sourceToSort, String sortDirection) {
        if(_LOG.isDebugEnabled())_LOG.debug("AuditEvents.sortByColumn : apply sorting algo to column Admin's lastName on : {} events ",sourceToSort.size());        
        final List<String> sortedAdminNameList = new ArrayList<String>();
        sourceToSort.forEach(auditEventV2 -> {
        	String normilezedLN = "";
            if (auditEventV2.hasName()) {
            	normilezedLN = auditEventV2.getAdminLastName().toLowerCase();
			}else{
				normilezedLN = auditEventV2.getAdministrator().toLowerCase();
			}
            // contains keeps the key list distinct, so each key drives only one scan of the
            // source.
            if (! sortedAdminNameList.contains(normilezedLN)) {
            	sortedAdminNameList.add(normilezedLN);
            }
        });
        Collections.sort(sortedAdminNameList);
        final List<AuditEventV2> result = new ArrayList<AuditEventV2>();        
        if (sortDirection.equalsIgnoreCase("asc")) {
        	sortedAdminNameList.forEach(adminName->{
                sourceToSort.forEach(auditEventV2-> {
                    if(auditEventV2.hasName() && adminName.equalsIgnoreCase(auditEventV2.getAdminLastName().toLowerCase())){
                        result.add(auditEventV2);
                    }else if ((adminName.equalsIgnoreCase(auditEventV2.getAdministrator().toLowerCase()))){
                        result.add(auditEventV2);
                    }
                });                
            });
        } else {
            // Descending walks the sorted keys from the end; within one key, events still come out
            // in source order.
            for (int index = sortedAdminNameList.size() - 1; index >= 0; index--) {
            	String adminName = sortedAdminNameList.get(index);
                for (int pos = 0; pos < sourceToSort.size(); pos++) {
                   AuditEventV2 auditEventV2 = sourceToSort.get(pos);
                   if(auditEventV2.hasName() && adminName.equalsIgnoreCase(auditEventV2.getAdminLastName().toLowerCase())){
                       result.add(auditEventV2);
                   }else if ((adminName.equalsIgnoreCase(auditEventV2.getAdministrator().toLowerCase()))){
                       result.add(auditEventV2);
                   }
                }
           }                 
        }
        return result;
    }

    /**
     * Bucket sort over three categories: ascending emits CONFIGURATION, LEGAL, then
     * MEMBERS_AND_ROLES, descending the reverse, each bucket keeping source order. Events whose
     * category maps to none of these are logged and left out, so the result can be shorter than
     * the input.
     */
    private List<AuditEventV2> sortByCategory(List<AuditEventV2> sortSource, String sortDirection) {
        if(_LOG.isDebugEnabled())_LOG.debug("AuditEvents.sortByColumn : apply sorting algo to column Category on : {} events",sortSource.size());        
        final List<AuditEventV2> result = new ArrayList<AuditEventV2>();
        final List<AuditEventV2> membersAndRoles = new ArrayList<AuditEventV2>();
        final List<AuditEventV2> legal   = new ArrayList<AuditEventV2>();
        final List<AuditEventV2> configuration = new ArrayList<AuditEventV2>();
        /*split the whole list by category*/
        sortSource.forEach(auditEventV2 -> {
            switch (AuditEventUtil.categoryValueOf(auditEventV2.getCategory())) {                        
                case MEMBERS_AND_ROLES:
                    membersAndRoles.add(auditEventV2);
                    break;                    
                case LEGAL:
                    legal.add(auditEventV2);
                    break;
                case CONFIGURATION:
                    configuration.add(auditEventV2);
                    break;        
                default:
                    _LOG.error("AuditEvents.sorByColumn : {} unknow Category detected", auditEventV2.getCategory());
                    break;
            }               
        });
        /*Aplly sort and extract result*/
        if (sortDirection.equalsIgnoreCase("asc")) {
            result.addAll(configuration);
            result.addAll(legal);
            result.addAll(membersAndRoles);
        } else {
            result.addAll(membersAndRoles);
            result.addAll(legal);
            result.addAll(configuration);
        }
        return result;
    }    
    
    /**
     * Keeps events where the lowercased, whitespace-free administrator, template, any message
     * content text or admin email contains the query, or the query contains that text. The query
     * is expected already normalized the same way by the caller. Matches are appended to
     * searchResult, which is returned.
     */
    private AuditEventsV2 matchAdminOrMessageContent(AuditEventsV2 searchResult, AuditEventsV2 searchTarget, String query){
        final List<AuditEventV2> resultList = searchTarget.getEvents().stream()
                                                                      .filter(event-> {
                                                                          String adminResult   = event.getAdministrator().toLowerCase().replaceAll("\\s+", "");                                                                          
                                                                          String messageTemplateResult = event.getMessageTemplate().toLowerCase().replaceAll("\\s+", "");
                                                                          List<String> messagesContent = event.getMessageContent().stream()
                                                                                                                                  .map(MessageContentObject::getText)
                                                                                                                                  .collect(Collectors.toList());
                                                                          boolean foundInMessageContent = false;
                                                                          for(Integer ii = 0 ;ii < messagesContent.size();ii++){
                                                                              String currentText = messagesContent.get(ii).toLowerCase().replaceAll("\\s+", "");                                                                              
                                                                              if(null != currentText && ! currentText.trim().isEmpty() && (currentText.contains(query) || query.contains(currentText)) ){
                                                                                  foundInMessageContent = true;
                                                                              }
                                                                          }
                                                                          String email = "";
                                                                          if (event.hasEmail()){
                                                                              email = event.getAdminEmail().toLowerCase();
                                                                          }
                                                                          return adminResult.contains(query) || query.contains(adminResult) || messageTemplateResult.contains(query) || query.contains(messageTemplateResult) ||
                                                                                  foundInMessageContent || email.contains(query) || query.contains(email);
                                                                      }).collect(Collectors.toList());
        searchResult.addEvent(resultList);
        if(_LOG.isDebugEnabled())_LOG.debug("For query : {}, search for admin and message content matching list size : {}",query, resultList.size());        
        return searchResult;        
    }
    
    /**
     * Matches the normalized query against the raw payload JSON text of the record with the same
     * id and against the event's template, both lowercased with whitespace removed, with
     * containment checked both ways. Because the whole JSON text is searched, a query matching a
     * key name, not only a value, also selects the event.
     */
    private AuditEventsV2 matchMessageTemplateAndPayload(AuditEventsV2 searchResult, AuditEventsV2 searchTarget, String query, List<AuditEventDTO> data){
        searchResult.addEvent(searchTarget.getEvents().stream()
                                                      .filter(auditEventV2 -> {
                                                          final Optional<AuditEventDTO> auditEventDTO = AuditEventDTO.findById(data, auditEventV2.getId());
                                                          boolean found = false;
                                                          if(auditEventDTO.isPresent()){
                                                              String payloadResult = auditEventDTO.get().getPayload().toLowerCase().replaceAll("\\s+", "");
                                                              if(null != payloadResult && ! payloadResult.trim().isEmpty() && (payloadResult.contains(query) || query.contains(payloadResult)) ){
                                                                  found = true;
                                                              }
                                                          }
                                                          String result = auditEventV2.getMessageTemplate().toLowerCase().replaceAll("\\s+", "");
                                                          return result.contains(query) || query.contains(result) || found;
                                                      }).collect(Collectors.toList()));
        return searchResult;        
    }    
    
    /**
     * AuditEventUtil.matchCategory resolves the query to at most one Category; null means no
     * category matched and the result comes back unchanged. Otherwise every event whose category
     * string maps to that Category is appended.
     */
    private AuditEventsV2 matchCategory(AuditEventsV2 searchResult, AuditEventsV2 searchTarget, String query){
        Category targetCategory = AuditEventUtil.matchCategory(query);
        if(null == targetCategory){
            return searchResult;
        }
        if(_LOG.isDebugEnabled())_LOG.debug("Search by category : {}", targetCategory);
        final List<AuditEventV2> resultList = searchTarget.getEvents().stream()
                                                                      .filter(event-> {
                                                                          return targetCategory.equals(AuditEventUtil.categoryValueOf(event.getCategory()));                                                                          
                                                                      }).collect(Collectors.toList());
        searchResult.addEvent(resultList);
        if(_LOG.isDebugEnabled())_LOG.debug("For query : {}, search for category matching list size : {}",query, resultList.size());
        
        return searchResult;
        
    }    
    
    /**
     * AuditEventType.matchEventType can return several types for one query, and an event is kept
     * when its type is any of them. An event whose type string is not an AuditEventType constant
     * makes valueOf throw out of this method.
     */
    private AuditEventsV2 matchEventType(AuditEventsV2 searchResult, AuditEventsV2 searchTarget, String query){
		List<AuditEventType> targetEventTypes = AuditEventType.matchEventType(query);
		if (targetEventTypes.isEmpty()) {
			return searchResult;
		}
		final List<AuditEventV2> resultList = searchTarget.getEvents().stream().filter(event -> {
			return targetEventTypes.contains(AuditEventType.valueOf(event.getEventType()));
		}).collect(Collectors.toList());

		searchResult.addEvent(resultList);
		if (_LOG.isDebugEnabled())
			_LOG.debug("For query : {}, search for event type matching list size : {}", query, resultList.size());
		return searchResult;
	}
    
    /*Information extraction*/
    private void addAdminInfo(AuditEventV2 auditEventV2, AuditEventDTO auditEventDTO, Matrix matrixProvider, Map<String,Person> fecthedPersons) {
        // System actions get the localized "auditevent.system.action" text and no person lookup.
        // Otherwise the person is looked up once per admin user id within the given cache, and the
        // administrator shown is "First Last" when the person has a name, else the raw user id.
        // Any exception falls back to the raw user id as the administrator.
        try {
            if (AuditEventType.valueOf(auditEventDTO.getEventType()).isSystemAction()) {
                NLSCatalog messages = new NLSCatalog("i3DXAppsMngt", matrixProvider.getContext().getLocale());
                auditEventV2.setAdministrator(messages.getMessage("auditevent.system.action"));
            } else {
                Person person = null;
                // The cache keeps whatever the first lookup returned for this id, so later events
                // with the same id reuse it without calling getUser again.
                if (fecthedPersons.containsKey(auditEventDTO.getAdminUserTrigram())) {
                    _LOG.debug("Get person from already fetchedPerson");
                    person = fecthedPersons.get(auditEventDTO.getAdminUserTrigram());
                } else {
                    _LOG.debug("Get person from passport");
                    person = getUser(auditEventDTO.getAdminUserTrigram(), matrixProvider,
                            new ComputingEnvironment(auditEventDTO.getPlatform()));
                    fecthedPersons.put(auditEventDTO.getAdminUserTrigram(), person);
                }
                // sortByAdminName and the admin-name search later read the first and last name and
                // the administrator text set here.
                if (PersonUtil.hasName(person)) {
                    auditEventV2.setAdminFirstName(person.getFirstName());
                    auditEventV2.setAdminLastName(person.getLastName());
                    auditEventV2.setAdministrator(auditEventV2.getAdminFirstName() + " " + auditEventV2.getAdminLastName());
                } else {
                    auditEventV2.setAdministrator(auditEventDTO.getAdminUserTrigram());
                }
                auditEventV2.setAdminEmail(person.getEmailAddress());

            }
        } catch (Exception anException) {
            _LOG.error("Failed to get Administrator info for user with id {}, during hydrate event with id {} caused by : {}", auditEventDTO.getAdminUserTrigram(),
                    auditEventDTO.getEventId(),anException.getMessage());
            // Fields already set before the failure stay as they are; only the administrator text
            // is reset to the user id.
            auditEventV2.setAdministrator(auditEventDTO.getAdminUserTrigram());
        }
    }

    /**
     * Delegates to the login lookup scoped to the given platform; MQLException reaches the caller,
     * and addAdminInfo catches it.
     */
    public Person getUser(String userId, Matrix matrixProvider, ComputingEnvironment computingEnvironment) throws MQLException {
        return PersonServices.fetchByLoginAndByPlatform(matrixProvider, userId, computingEnvironment);
    }

    /**
     * Strips one pair of enclosing brackets, e.g. "[x]" becomes "x", looks the address up on the
     * platform and returns "First Last". When the person has no name, the name check throws
     * NullPointerException, or the lookup fails, the stripped input is returned.
     */
    public String buildInviteUserTooltip(String toProceed, Matrix matrix, String platform){
        try {
            if(toProceed.startsWith("[") && toProceed.endsWith("]")){
                toProceed = toProceed.substring(1, toProceed.length()-1);
            }
            final Person person = PersonServices.fetchByEmailAndByPlatform(matrix, toProceed, new ComputingEnvironment(platform));
            try {
                if (PersonUtil.hasName(person)) {
                    return person.getFirstName() + " " + person.getLastName();
                } else {
                    if(_LOG.isDebugEnabled())_LOG.debug("User with email : {} does not have FN/LN ", toProceed);
                    return toProceed;
                }
            } catch (NullPointerException nullPointerException) {
                if(_LOG.isDebugEnabled())_LOG.debug("User with email : {} does not have FN/LN yet", toProceed);
                return toProceed;
            }
        } catch (Exception anException) {
            _LOG.error("Failed build InviteUser tooltip caused by : {}", anException);
        }
        return toProceed;
    }    

    /*Returns the person's display name, falling back to email, name, then the input*/
    public  String fetchUserV2(String s, String platform, Matrix matrixProvider) {
        // Lookup order: a UUID fetch first; if that finds nothing, an email lookup when the input
        // passes StringUtil.isValidEmail, otherwise a login lookup on the platform. A null result
        // and any exception both fall through to the final error log and return the input
        // unchanged.
        Person person = null;
        try {
            _LOG.debug("Try to fetch user by UUID with input : {}", s);
            person = PersonUtil.fetch(matrixProvider,s);
            if(null == person){
                _LOG.debug("User not found by fetching with UUID as : {}", s);
                if (StringUtil.isValidEmail(s)) {
                    _LOG.debug("Fetch user by email with input : {} and platform : {}", s, platform);
                    person = PersonServices.fetchByEmailAndByPlatform(matrixProvider, s, new ComputingEnvironment(platform));
                } else {
                    _LOG.debug("Fetch user by login with input : {} and platform : {}", s, platform);
                    person = PersonServices.fetchByLoginAndByPlatform(matrixProvider, s, new ComputingEnvironment(platform));
                }
            }
            if(null != person){
                _LOG.trace("User found : {}", person.dump());                
                boolean hasName = PersonUtil.hasName(person);
                if(hasName){
                    return person.getFirstName() + " " + person.getLastName();
                }else{
                    if(null != person.getEmailAddress() && ! person.getEmailAddress().isEmpty()){
                        return person.getEmailAddress();
                    }else if(null != person.getName() && ! person.getName().isEmpty()){
                        return person.getName();
                    }else{
                        return s;
                    }
                }
            }            
        } catch (Exception anException) {
            _LOG.error("Failed to fetch user with input {} and platform {} caused by : ", s, platform, anException);
        }
        _LOG.error("Fail to fetch user with input : {} and platform : {}", s, platform);
        return s;
    }
    
    /**
     * Same lookup chain as fetchUserV2 but returns the Person itself; when nothing is found or a
     * lookup throws, it returns a new Person built from the input string, so the result is never
     * null.
     */
    public  Person fetchPerson(String s, String platform, Matrix matrixProvider) {
        Person person = null;
        try {
            _LOG.debug("Try to fetch user by UUID with input : {}", s);
            person = PersonUtil.fetch(matrixProvider,s);
            if(null == person){
                _LOG.debug("User not found by fetching with UUID as : {}", s);
                if (StringUtil.isValidEmail(s)) {
                    _LOG.debug("Fetch user by email with input : {} and platform : {}", s, platform);
                    person = PersonServices.fetchByEmailAndByPlatform(matrixProvider, s, new ComputingEnvironment(platform));
                } else {
                    _LOG.debug("Fetch user by login with input : {} and platform : {}", s, platform);
                    person = PersonServices.fetchByLoginAndByPlatform(matrixProvider, s, new ComputingEnvironment(platform));
                }
            }
            
            if(null != person){
                _LOG.trace("User found : {}", person.dump());
                return person;
            }
            
        } catch (Exception anException) {
            _LOG.error("Failed to fetch user with input {} and platform {} caused by : ", s, platform, anException);
        }
        _LOG.error("Fail to fetch user with input : {} and platform : {}", s, platform);
        return new Person(s);
    }
    

    /**
     * hydrate calls this once per event to get the i3DXAppsMngt catalog for the context locale.
     */
    public NLSCatalog getNlsCatalogue(String bundleName, Locale locale) {
       return new NLSCatalog("i3DXAppsMngt", locale);
     }    
    /**
     * A fresh SimpleDateFormat per call avoids sharing one formatter between calls; output is
     * 24-hour time, e.g. 14:05:09, in the JVM default time zone.
     */
    public String extractTime(Date dateTime) {
        return new SimpleDateFormat("HH:mm:ss").format(dateTime);
    }    
    /**
     * Two-digit day, two-digit month and four-digit year joined by dashes, in the JVM default time
     * zone.
     */
    public String extractDate(Date dateTime) {
        return new SimpleDateFormat("dd-MM-yyyy").format(dateTime);
    }    
    /**
     * Returns the string stored under the key's name. In jakarta.json a missing key makes
     * getString throw NullPointerException, which the catch turns into an empty string and an
     * error log; a present value that is not a string throws ClassCastException, which is not
     * caught here.
     */
    public String getStringInData(JsonObject payload, DataKey key) {
    	try {
    		return payload.getString(key.name());
    	}catch(NullPointerException npe) {
    		_LOG.error("Search Key : {} in AuditEvent Payload thrown NullPointer : {}", key.name(), payload.toString());
    		return "";
    	}
    	
    }    
    /**
     * JsonObject is immutable, so every top-level member is copied into a new builder so that the
     * caller can add PLATFORM_NAME before building.
     */
    private JsonObjectBuilder convertToJsonObjectBuilder(String jsonInStringForm){
        JsonObject originalObject = Json.createReader(new StringReader(jsonInStringForm)).readObject(); 
        final JsonObjectBuilder builder = Json.createObjectBuilder();
        for (Entry<String, JsonValue> aSetOfElement : originalObject.entrySet()) {
            builder.add(aSetOfElement.getKey(), aSetOfElement.getValue());
        }
        return builder;
    }
    /*adapt template*/
    public String adaptMessageTemplateWithRolesOrLicenses(String messageTemplate, String payLoadList) {
        // Expands {0} into one placeholder per role or app and renumbers {1}, the user name, to
        // follow them. Example: payload "[A, B, C]" gives three items, {0} becomes "{0}, {1}, {2}"
        // and {1} becomes "{3}". The temporary markers keep the {1} replacement from hitting
        // placeholders produced by the {0} expansion.
        final List<String> rolesAndApps = splitRoleAppFromPlayload(payLoadList);
        messageTemplate = messageTemplate.replace("{0}", "{roleAppPlaceHolder}").replace("{1}", "{userNamePlaceHolder}");
        final StringBuilder roleOrAppsPlaceHolder = new StringBuilder();
        for (int counter = 0; counter < rolesAndApps.size(); counter++) { 
            roleOrAppsPlaceHolder.append("{").append(counter).append("}").append(", ");
        } 
        // Drops the trailing ", "; split always yields at least one item, so the builder holds at
        // least one comma and lastIndexOf never returns -1.
        String roleOrAppsPlaceHolders = roleOrAppsPlaceHolder.substring(0, roleOrAppsPlaceHolder.lastIndexOf(","));              
        final StringBuilder userNamePlaceHolder = new StringBuilder();
        userNamePlaceHolder.append("{").append(rolesAndApps.size()).append("}");
        return messageTemplate.replace("{roleAppPlaceHolder}", roleOrAppsPlaceHolders).replace("{userNamePlaceHolder}", userNamePlaceHolder.toString());
    }
    
    /**
     * Produces one content entry per list item. Ids containing "MAP" resolve to an Application
     * name and ids containing "RAP" to a Role name, with MAP checked first; anything else is
     * looked up as a packaging Product whose title goes into an "App :" or "Role :" tooltip while
     * the text keeps the raw id. Any failure for an item yields an entry holding only the raw id.
     */
    public List<MessageContentObject> buildRoleAppMessageContent(String payLoadList, Matrix matrixProvider) {
        final List<String> rolesAndApps = splitRoleAppFromPlayload(payLoadList);
        final List<MessageContentObject> messsageContent = new ArrayList<MessageContentObject>();
        rolesAndApps.forEach(aRoleOrAppz -> {
            try {
                final MessageContentObject messageContentObj = new MessageContentObject();
                if (aRoleOrAppz.contains("MAP")) {
                    messageContentObj.setText(fetchApplication(matrixProvider, aRoleOrAppz).getAppName());
                    messsageContent.add(messageContentObj);
                } else if(aRoleOrAppz.contains("RAP")){
                    messageContentObj.setText(fetchRole(matrixProvider, aRoleOrAppz).getRoleName());
                    messsageContent.add(messageContentObj);
                }else{
                	// Created on first product lookup unless setPackagingServices supplied one;
                	// the instance is then kept in the field for later calls.
                	if (null == this.packagingServices) {
            			this.packagingServices = new PackagingServices();
            		}
                	MessageContentObject auditEventMessageContentObject = new MessageContentObject();
                	auditEventMessageContentObject.setText(aRoleOrAppz);
                	Product aProduct = this.packagingServices.product(aRoleOrAppz);
                	if (aProduct.isApp()) {
                		StringBuilder tooltipBuilder = new StringBuilder();
                		tooltipBuilder.append("App :").append(aProduct.getTitle());
                		auditEventMessageContentObject.setTooltip(tooltipBuilder.toString());
					} else {
						StringBuilder tooltipBuilder = new StringBuilder();
                		tooltipBuilder.append("Role :").append(aProduct.getTitle());
                		auditEventMessageContentObject.setTooltip(tooltipBuilder.toString());
					}
                	messsageContent.add(auditEventMessageContentObject);
                }
            } catch (Exception revokePropertyRightsException) {
                _LOG.debug("Failed to build roles apps message content for : {}, caused by : ", aRoleOrAppz, revokePropertyRightsException);
                final MessageContentObject messageContentObj = new MessageContentObject();
                messageContentObj.setText(aRoleOrAppz);
                messsageContent.add(messageContentObj);
            }
        });
        return messsageContent;
    }
    
    /**
     * Strips one outer bracket pair and splits on comma-space, the form List.toString produces;
     * limit -1 keeps trailing empty strings. Example: "[A, B]" gives A and B, while "[]" gives a
     * single empty string. Arrays.asList returns a fixed-size list.
     */
    private List<String> splitRoleAppFromPlayload(String payLoadList){
        if (payLoadList.startsWith("[") && payLoadList.endsWith("]")) {
        	payLoadList = payLoadList.substring(1, payLoadList.length() - 1);
        } 
      String[] rolesAndApps = payLoadList.split(", ", -1);
      return Arrays.asList(rolesAndApps);
    }
    /**
     * Expands {0} into {0} followed by one placeholder per location, so with "[X, Y]" the
     * template's {0} becomes "{0}, {1}, {2}". Only input wrapped in brackets after trimming is
     * split on commas; anything else counts as no locations. Blank entries are dropped, and an
     * empty result or a sole "default" entry in any case leaves the template unchanged.
     */
    public String adaptMessageTemplateWithLocations(String messageTemplate, String payLoadLocation) {
        List<String> locations = new ArrayList<>();
        if (payLoadLocation.trim().startsWith("[") && payLoadLocation.trim().endsWith("]")) {
        	locations = new ArrayList<>(Arrays.asList(payLoadLocation.substring(1, payLoadLocation.length() - 1).split(",")));
        }
        List<String> filteredLocations = locations.stream().map(location -> {
            return location.trim();
        }).filter(location -> {
            return !location.trim().isEmpty();
        }).collect(Collectors.toList());
        if (filteredLocations.isEmpty()) {
			return messageTemplate;
		}
		if(filteredLocations.size() == 1 && filteredLocations.get(0).trim().equalsIgnoreCase("default")) {
			return messageTemplate;
		}
		final StringBuilder locationsPlaceHolder = new StringBuilder();
		locationsPlaceHolder.append("{").append(0).append("}").append(", ");
        for (int counter = 0; counter < filteredLocations.size(); counter++) { 
        	locationsPlaceHolder.append("{").append(counter+1).append("}").append(", ");
        } 
        String locationsPlaceHolders = locationsPlaceHolder.substring(0, locationsPlaceHolder.lastIndexOf(","));
        return messageTemplate.replace("{0}", locationsPlaceHolders);
    }
    
    /**
     * ADMIN maps to role.admin whatever the visibility; MEMBRE maps to role.member for EMPLOYEE
     * and visibility.contractor for CONTRACTOR; every other combination gives an empty string.
     * role must be non-null, and visibility is read only when role is not ADMIN.
     */
    public static String determineUserRight(NLSCatalog messages, HasMembers.Role role, HasMembers.Visibility visibility){
        if (role.equals(HasMembers.Role.ADMIN)) {
            return messages.getMessage("role.admin");
        } else if(role.equals(HasMembers.Role.MEMBRE) && visibility.equals(HasMembers.Visibility.EMPLOYEE)){
            return messages.getMessage("role.member");
        } else if(role.equals(HasMembers.Role.MEMBRE) && visibility.equals(HasMembers.Visibility.CONTRACTOR)){
            return messages.getMessage("visibility.contractor");
        } else{
            return "";            
        }
        
    }
    /**
     * Delegates to the event type, so the content layout for each type lives in AuditEventType;
     * hydratePersonAndMessageContent passes the payload with PLATFORM_NAME already added.
     */
    public List<MessageContentObject> buildMessageContent(AuditEventType eventType, JsonObject payloadJson, Matrix matrixProvider) {
    	return eventType.buildmessageContent(payloadJson, matrixProvider);
    }
    /**
     * The Role built from the id is filled in place by the Matrix fetch and that same instance is
     * returned; MQLException reaches the caller, and buildRoleAppMessageContent turns it into a
     * raw-id entry.
     */
    public Role fetchRole(Matrix matrixProvider, String roleId) throws MQLException {
        final Role role  = new Role(roleId);
        matrixProvider.fetch(role);
        return role;
    }
    /**
     * Same pattern as fetchRole for an Application; buildRoleAppMessageContent reads its app name.
     */
    public Application fetchApplication(Matrix matrixProvider, String applicationId) throws MQLException {
        final Application application = new Application(applicationId);
        matrixProvider.fetch(application);
        return application;
    }
	/**
	 * Lets a caller supply the service before buildRoleAppMessageContent would create its own.
	 */
	public void setPackagingServices(PackagingServices packagingServices) {
		this.packagingServices = packagingServices;
	}

	/**
	 * True only when every key and value is non-null and not blank after trimming; the first bad
	 * entry returns false, and an empty map returns true because the loop never runs.
	 */
	public static boolean isValidPayload(Map<String, String> payload) {
		for (Entry<String, String> aValue : payload.entrySet()) {
			if (null != aValue.getKey() && null != aValue.getValue() && !aValue.getKey().trim().isEmpty()
					&& !aValue.getValue().trim().isEmpty()) {
				continue;
			} else {
				return false;
			}
		}
		return true;
	}
}
