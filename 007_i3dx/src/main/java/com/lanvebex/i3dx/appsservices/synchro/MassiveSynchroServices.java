/*
 * Builds the detail view of one massive synchronization for a REST caller. Inside a read-only
 * transaction it loads the synchro with its files and checks that its platform exists, is a
 * platform, and has the calling user as an admin. It then fetches and sorts the per-user push
 * relations. Any failed check aborts the transaction and throws a RestException. After the commit
 * it maps the synchro status and each paginated push to numeric status codes and localized
 * comments, and appends a legend of the seven status ids, 0 to 6, with their labels.
 */
package com.lanvebex.i3dx.appsservices.synchro;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.MassiveSynchro;
import com.lanvebex.i3dx.appsmodel.model.MassiveSynchroPush;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.MassiveSynchroPushComparator;
import com.lanvebex.i3dx.appsmodel.model.util.MassiveSynchroUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PushUtil;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Paginator;
import com.lanvebex.i3dx.appsservices.dto.CoupleIDName;
import com.lanvebex.i3dx.appsservices.dto.MassiveSynchroDetail;
import com.lanvebex.i3dx.appsservices.dto.MassiveSynchroUserDto;
import com.lanvebex.i3dx.appsservices.dto.User;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MassiveSynchroServices {

	private static final Logger logger = LoggerFactory.getLogger(MassiveSynchroServices.class);

	/**
	 * offset and limit page the user rows, with limit -1 meaning all of them; filter is passed to
	 * the push lookup; light leaves out the admin and file name fields. The count always reports
	 * the total number of pushes, not the size of the page.
	 */
	public static MassiveSynchroDetail getMassiveSynchroDetail(Matrix u, String synchroId, Locale locale, DateFormatter df, int offset, int limit, String filter, boolean light) throws MatrixException, MQLException, RestException {
		PCS pcs = new PCS("get-massivesynchro-detail");

		NLSCatalog nls = new NLSCatalog("i3DXAppsMngt", locale);

		// Every exit before the commit below calls abort, so no failed request leaves this
		// transaction open.
		u.beginTransactionReadOnly();
		pcs.lap("transaction");

		MassiveSynchro synchro = new MassiveSynchro(synchroId);

		try {
			MassiveSynchroUtil.fetchWithFile(u, synchro);
		} catch (MQLException e) {
			u.abort();
			throw new RestException("massiveSynchroId does not exist", RestException.errorRest.BadRequest);
		}

		// The platform is resolved from the name stored on the synchro.
		ComputingEnvironment platform = new ComputingEnvironment(synchro.getPlatform());

		if (!u.existsAndFetch(platform)) {
			u.abort();
			throw new RestException("Platform does not exist", RestException.errorRest.BadRequest);
		}
		pcs.lap("fetch");

		if (!platform.isPlatform()) {
			u.abort();
			throw new RestException("environment is not a platform", RestException.errorRest.BadRequest);
		}

		// Verify admin credentials
		Person admin = BusinessObjectFactory.getInstance().getPerson(u.getUser());
		// Only admins of this platform may read the detail; any other caller gets Forbidden.
		if (!PersonUtil.isAdmin(u, admin, platform)) {
			u.abort();
			throw new RestException(RestException.errorRest.Forbidden);
		}
		pcs.lap("credentials");

		// A synchro with no file is reported as a generic error instead of a detail.
		if (synchro.getFiles().isEmpty()) {
			logger.warn("There is no file linked to this massive synchro {}", synchro);
			u.abort();
			throw new RestException(RestException.errorRest.Error);
		}

		List<MassiveSynchroPush> later = MassiveSynchroUtil.getMassiveSynchroPushRelations(u, synchro, filter);
		pcs.lap("fetch-synchro");

		// Sorting happens before pagination, so offset and limit apply to the ordered list.
		Collections.sort(later, new MassiveSynchroPushComparator(locale));
		pcs.lap("sort");
		
		// The person lookups further down run after this commit.
		u.commit();
		pcs.lap("commit");

		// ok here, we are sure we have a valid massive synchro object
		MassiveSynchroDetail result = new MassiveSynchroDetail();
		result.setId(synchro.getName());
		// The display name is a localized message built from the creation date as formatted by df.
		result.setName(nls.getMessage("massive.name", new Object[] { df.getLong(synchro.getCreated()) }));
		if (!light) {
			Person person = BusinessObjectFactory.getInstance().getPerson(synchro.getUser());
			if (u.existsAndFetch(person)) {
				User u1 = new User();
				u1.setId(person.getLogin(u));
				u1.setFirstname(person.getFirstName());
				u1.setLastname(person.getLastName());
				u1.setEmail(person.getEmailAddress());
				result.setAdmin(u1);
			}

			if (!synchro.getFiles().isEmpty()) {
				result.setFilename(synchro.getFiles().get(0).getName());
			} else {
				result.setFilename("");
				result.setStatus(4);
			}
		}
		// Synchro status mapping, tested in this order so the first match wins: OK gives 0, or 6
		// when the status starts with okw in any case; not started gives 1; KO gives 5 for exactly
		// kop and 2 otherwise; pending gives 3; anything unrecognized gives 2.
		if (!synchro.getFiles().isEmpty()) {
			if (MassiveSynchroUtil.isOk(synchro)) {
				if (synchro.getStatus().toLowerCase().startsWith("okw")) {
					result.setStatus(6);
				} else {
					result.setStatus(0);
				}
			} else if (MassiveSynchroUtil.isNA(synchro)) {
				result.setStatus(1);
			} else if (MassiveSynchroUtil.isKo(synchro)) {
				if (synchro.getStatus().equals("kop")) {
					result.setStatus(5);
				} else {
					result.setStatus(2);
				}
			} else if (MassiveSynchroUtil.isPending(synchro)) {
				result.setStatus(3);
			} else {
				// there is an issue with this massive synchro, consider it as KO
				result.setStatus(2);
			}
		}
		result.setCount(later.size());

		// -1 becomes the total size so every push is returned; with 12 pushes and offset 0 all 12
		// rows are built.
		if (limit == -1) {
			limit = later.size();
		}

		Paginator p = new Paginator(limit).offset(offset);
		for (MassiveSynchroPush push : later) {
			if (p.skip()) {
				continue;
			}
			if (p.done()) {
				break;
			}
			p.item();

			MassiveSynchroUserDto sud = new MassiveSynchroUserDto();
			// The row id prefers the push's data id. When that is empty and the passport UUID
			// feature is activated, the person's login is used if the person exists; otherwise the
			// push's user name is used.
			String pcsUser = push.getPush().getDataIDPcs();
			if (pcsUser.isEmpty()) {
				if (FeatureRepositoryImpl.isPassportUuidActivated(u)) {
					Person person = BusinessObjectFactory.getInstance().getPerson(push.getPush().getUser());
					List<String> select = new ArrayList<>();
					select.add("PersonUniqueID");
					if (u.existsAndFetch(person, select)) {
						pcsUser = person.getLogin(u);
					} else {
						pcsUser = push.getPush().getUser();
					}
				} else {
					pcsUser = push.getPush().getUser();
				}
			}
			sud.setId(pcsUser);
			if (PushUtil.isOk(push.getStatus())) {
				sud.setStatus(0);
				// From index 3 on, the status holds the code as its first space-separated word,
				// followed by optional details; a status of three characters or fewer carries no
				// code.
				if (push.getStatus().length() > 3) {
					String status = push.getStatus().substring(3);
					String[] sds = status.split(" ");
					if (sds.length > 0) {
						String code = sds[0];
						sud.setCode(code);

						// OK codes 0/1 to 0/4 are turned into warning status 6, each with its own
						// comment; any other code stays OK with the generic comment.
						if (code.equals("0/1")) {
							sud.setComment(nls.getMessage("massive.comment.3dcompass.email"));
							sud.setStatus(6);
						} else if (code.equals("0/2")) {
							sud.setComment(nls.getMessage("massive.comment.3dcompass.casual"));
							sud.setStatus(6);
						} else if (code.equals("0/3")) {
							sud.setComment(nls.getMessage("massive.comment.3dcompass.license.platform"));
							sud.setStatus(6);
						} else if (code.equals("0/4")) {
							sud.setComment(nls.getMessage("massive.comment.3dcompass.denied"));
							sud.setStatus(6);
						} else {
							sud.setComment(nls.getMessage("massive.comment.ok"));
						}
					}
				} else {
					sud.setComment(nls.getMessage("massive.comment.ok"));
				}

			} else if (PushUtil.isPending(push.getPush())) {
				sud.setStatus(3);
				sud.setComment("-");
			} else if (PushUtil.isNA(push.getStatus())) {
				sud.setStatus(1);
				sud.setComment("-");
			} else if (PushUtil.isKo(push.getStatus())) {
				sud.setStatus(2);
				if (push.getStatus().length() > 3) {
					String status = push.getStatus().substring(3);
					String[] sds = status.split(" ");
					if (sds.length > 0) {
						String code = sds[0];
						sud.setCode(code);
						// The outer switch uses the part before the first slash, so 2/25 gives 2
						// and 4/5 gives 4; a code without a slash is used whole.
						String detail = code;
						if (code.contains("/")) {
							detail = code.substring(0, code.indexOf("/"));
						}
						switch (detail) {
						case "0":
							sud.setComment("-");
							break;
						case "1":
							sud.setComment(nls.getMessage("massive.comment.synchro"));
							break;
						case "2":

							// Prefix tests are order sensitive and broad: 2/45 hits the 2/4 prefix
							// and gets the wu comment, while 2/600 matches none of the tests and
							// gets the generic comment.
							if (code.startsWith("2/pp/")) {
								sud.setComment(nls.getMessage("massive.comment.3dcompass.platform"));
							} else if (code.startsWith("2/p/")) {
								sud.setComment(nls.getMessage("massive.comment.3dcompass.process"));
							} else if (code.startsWith("2/20")) {
								sud.setComment(nls.getMessage("massive.comment.3dcompass.admin.contractor"));
							} else if (code.startsWith("2/3") || code.startsWith("2/25")) {
								sud.setComment(nls.getMessage("massive.comment.3dcompass.custom"));
							} else if (code.startsWith("2/4") || code.startsWith("2/26")) {
								sud.setComment(nls.getMessage("massive.comment.3dcompass.wu"));
							} else if (code.startsWith("2/8")) {
								sud.setComment(nls.getMessage("massive.comment.3dcompass.invitation"));
							} else if (code.startsWith("2/16")) {
								sud.setComment(nls.getMessage("massive.comment.3dcompass.admin.downgrade"));
							}else if (code.equals("2/60")) {
								sud.setComment(nls.getMessage("massive.comment.3dcompass.dependency"));
							}else if (code.equals("2/70")) {
								sud.setComment(nls.getMessage("massive.comment.3dcompass.nosynchro"));
							} else {
								sud.setComment(nls.getMessage("massive.comment.3dcompass"));
							}
							break;
						case "3":
							sud.setComment(nls.getMessage("massive.comment.passport"));
							break;
						case "4":
							// The full code picks the comment. For 4/5, the second word of the
							// status, when present and non-empty, is inserted as the invalid
							// location value. 4/6 and any unlisted code get the invalid entry
							// comment.
							switch (code) {
							case "4":
								sud.setComment(nls.getMessage("massive.comment.invalid.id"));
								break;
							case "4/1":
								sud.setComment(nls.getMessage("massive.comment.invalid.role"));
								break;
							case "4/2":
								sud.setComment(nls.getMessage("massive.comment.invalid.agreement"));
								break;
							case "4/3":
								sud.setComment(nls.getMessage("massive.comment.invalid.mail"));
								break;
							case "4/4":
								sud.setComment(nls.getMessage("massive.comment.invalid.remove"));
								break;
							case "4/5":
								if (sds.length > 1 && !sds[1].isEmpty()) {
									sud.setComment(nls.getMessage("massive.comment.invalid.location.value", new Object[] { sds[1] }));
								} else {
									sud.setComment(nls.getMessage("massive.comment.invalid.location"));
								}
								break;
							case "4/6":
							default:
								sud.setComment(nls.getMessage("massive.comment.invalid.entry"));
							}
							break;
						default:
							sud.setComment("-");
						}

					}
				} else {
					sud.setComment("-");
				}

			} else {
				// A status that matches none of the predicates is shown as KO.
				sud.setStatus(2);
				sud.setComment("-");
			}

			result.getUsers().add(sud);
		}

		// Legend sent to the client; its ids match the numbers set above on the synchro and on
		// each user row.
		CoupleIDName ok = new CoupleIDName();
		ok.setId(0);
		ok.setName(nls.getMessage("massive.status.ok"));

		CoupleIDName na = new CoupleIDName();
		na.setId(1);
		na.setName(nls.getMessage("massive.status.notstarted"));

		CoupleIDName ko = new CoupleIDName();
		ko.setId(2);
		ko.setName(nls.getMessage("massive.status.ko"));

		CoupleIDName pending = new CoupleIDName();
		pending.setId(3);
		pending.setName(nls.getMessage("massive.status.inprogress"));

		CoupleIDName nofile = new CoupleIDName();
		nofile.setId(4);
		nofile.setName(nls.getMessage("massive.status.nofile"));

		CoupleIDName partial = new CoupleIDName();
		partial.setId(5);
		partial.setName(nls.getMessage("massive.status.partial"));

		CoupleIDName warning = new CoupleIDName();
		warning.setId(6);
		warning.setName(nls.getMessage("massive.status.warning"));

		result.getStatuslist().add(ok);
		result.getStatuslist().add(na);
		result.getStatuslist().add(ko);
		result.getStatuslist().add(pending);
		result.getStatuslist().add(nofile);
		result.getStatuslist().add(partial);
		result.getStatuslist().add(warning);
		
		pcs.lap("processed").log();
		return result;
	}

}
