/*
 * Writes two indented XML reports from the Matrix database to a file. The first lists every person
 * with their tenants, role and single-user processes. The second groups the pushes returned by
 * PushUtil.fetchAllKO by platform. Both wrap the Context, open a read-only transaction, load data,
 * build a DOM tree through childWithText and serialize it with a Transformer. They return 0 on
 * success and 1 after printing any exception's message. In every case they shut the passed Context
 * down in finally, so the caller cannot reuse it afterwards.
 */
package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.collections.UserRights;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Push;
import com.lanvebex.i3dx.appsmodel.model.UserRight;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PushUtil;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.util.DateUtil;
import com.lanvebex.i3dx.appsservices.util.StringUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.File;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MonitoringServices {

	/**
	 * Output is users/user(id, firstname, lastname, email)/tenants/tenant(id, role, visibility,
	 * casual)/processes/process(id, name). Exceptions are reported through the return value rather
	 * than thrown.
	 */
	public static int userDump(Context context, String output, boolean debug) throws MatrixException {
		
		Matrix cx = new Matrix(context);

		try {
			cx.beginTransactionReadOnly();
			
			List<Person> users = PersonUtil.fetchAll(cx);

			if (debug) System.out.println("All persons fetched");
			
			// The common product catalogue is loaded and given English titles once, then shared by
			// every user and tenant below.
			Map<Product, Product> products = new PackagingServices().prerequisite();
			ProductServices.hydrateNLSTitles(products.values(), Locale.ENGLISH);
			if (debug) System.out.println("All products fetched");
					
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element users_elem = doc.createElement("users");
			doc.appendChild(users_elem);
					
			for (Person user: users) {
				
				if (debug) {
					System.out.println("Handle person " + user);
				}

				Element user_elem = doc.createElement("user");
				users_elem.appendChild(user_elem);
				user_elem.setAttribute("id", user.getName());
				
				user_elem.appendChild(MonitoringServices.childWithText(doc, "firstname", user.getFirstName()));
				user_elem.appendChild(MonitoringServices.childWithText(doc, "lastname", user.getLastName()));
				user_elem.appendChild(MonitoringServices.childWithText(doc, "email", user.getEmailAddress()));
				
				Element user_tenants_elem = doc.createElement("tenants");
				user_elem.appendChild(user_tenants_elem);

				List<HasMembers> relations = PersonUtil.getHasMembersRelations(cx, user);
				
				// Caches custom roles by environment name, so each environment is queried at most
				// once per user. The map is rebuilt for every user, so the same environment is
				// fetched again for the next person.
				Map<String, Map<Product, Product>> crsb = new HashMap<>();
				
				for (HasMembers hasMembers: relations) {
					
					ComputingEnvironment environment = hasMembers.getComputingEnvironment();
					// Environments flagged as DS tenants produce no tenant element.
					if (environment.isDSTenant()) continue;
					
					if (!crsb.containsKey(environment.getName())) crsb.put(environment.getName(), ComputingEnvironmentUtil.getCustomsRoles(cx, environment));
					
					// Merges the common products with this environment's custom roles. On a key
					// collision the merge function keeps the first value, so the common catalogue
					// entry wins over the custom one.
					Map<Product, Product> providedProducts = Stream.concat(products.entrySet().stream(), crsb.get(environment.getName()).entrySet().stream()).collect(Collectors.toMap(Entry::getKey, Entry::getValue, (oldValue, newValue) -> oldValue));

					if (debug) {
						System.out.println("Handle person " + user + " tenant " + hasMembers.getComputingEnvironment().getName());
					}

					Element user_tenants_tenant_elem = doc.createElement("tenant");
					user_tenants_elem.appendChild(user_tenants_tenant_elem);
					
					user_tenants_tenant_elem.appendChild(MonitoringServices.childWithText(doc, "id", hasMembers.getComputingEnvironment().getName()));
					// A role id that UserRights does not recognise is written as "unknown" rather
					// than failing the dump.
					UserRight userRight = UserRights.getById(hasMembers.getRole());
					final String role;
					if (userRight != null) {
						role = userRight.toString();
					} else {
						role = "unknown";
					}
					user_tenants_tenant_elem.appendChild(MonitoringServices.childWithText(doc, "role", role));
					user_tenants_tenant_elem.appendChild(MonitoringServices.childWithText(doc, "visibility", hasMembers.getVisibility().toString().toLowerCase()));
					user_tenants_tenant_elem.appendChild(MonitoringServices.childWithText(doc, "casual", Integer.toString(hasMembers.getCasual())));
						
					Element proccesses_elem = doc.createElement("processes");
					user_tenants_tenant_elem.appendChild(proccesses_elem);
					
					Set<License> singleUserLicenses = UserRoleUtil.getSingleUserProducts(cx, user.getName(), hasMembers.getComputingEnvironment().getName());
										
					// Hydration links each licence to a product from the merged map. Licences that
					// stay without a product are reported on stderr and left out of the XML.
					LicenseUtil.hydrate(singleUserLicenses, providedProducts);
					
					for (License l: singleUserLicenses) {
						
						if (debug) {
							System.out.println("Handle person " + user + " tenant " + hasMembers.getComputingEnvironment().getName() + " process " + l);
						}
						
						Product product = l.getProduct();
						
						if (product != null) {
							
							Element proccess_elem = doc.createElement("process");
							proccesses_elem.appendChild(proccess_elem);
							
							proccess_elem.appendChild(MonitoringServices.childWithText(doc, "id", product.getName()));
							proccess_elem.appendChild(MonitoringServices.childWithText(doc, "name", product.getTitle()));
							
						} else {
							System.err.println("Process " + l + " not found in database");
						}
						
					}

				}
			}
			
			// Everything needed for the XML is already in the DOM tree, so the read-only
			// transaction is ended before the slower file write.
			cx.abort();

			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			tf.setOutputProperty(OutputKeys.METHOD, "xml");
			// This output key sets the indent width for the Xalan-based transformer bundled with
			// the JDK. Other transformers may ignore it.
			tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			
			tf.transform(new DOMSource(doc), new StreamResult(new File(output)));
			
			if (debug) {
				System.out.println("Result saved to " + output);
			}
			
			return 0;
		
		} catch (Exception ex) {

			System.err.println("Exception " + ex.getMessage());
			return 1;

		} finally {

			context.shutdown();

		}
	}

	/**
	 * Output is pushs/tenant(id, count)/push(id) with status, user, type, massive, data, one
	 * service_<key> element per service, start and end. The count attribute is the number of
	 * pushes kept for that platform after filtering.
	 */
	public static int pushDump(Context context, String output, boolean debug) throws MatrixException {
		
		Matrix cx = new Matrix(context);

		try {
			cx.beginTransactionReadOnly();

			List<Push> pushes = PushUtil.fetchAllKO(cx);
			
			if (debug) System.out.println("All KO Push objects fetched");

			// The push list is already loaded, so the transaction is committed before filtering
			// and XML building.
			cx.commit();
			
			Map<String, List<Push>> sorted_pushes = new HashMap<>();
			
			for (Push push : pushes) {
				// Pushes whose user contains "@" are dropped before their data is even parsed.
				if (push.getUser().contains("@")) {
					continue;
				}
				
				if (debug) System.out.println("Handle push " + push.dump());
				
				JsonValue result = null;
				
				// Data is parsed only for pushes whose name differs from the platform and whose
				// data is non-empty. Malformed data throws, which ends the whole dump with return
				// code 1.
				if (!push.getName().equals(push.getPlatform()) && push.getData() != null && !push.getData().isEmpty()) {
					
					JsonReader jsonReader = Json.createReader(new StringReader(push.getData()));
					
					JsonObject userJson = jsonReader.readObject();
					jsonReader.close();

					result = userJson.get("id");

				}

				// skip pushes whose data id is an e-mail address
				if (result != null && (result == null || (result != null && result.toString().contains("@")))) {
					continue;
				}
				
				// Groups pushes by platform, creating each list the first time its platform is
				// met. Tenants therefore appear in HashMap order, while pushes keep their fetch
				// order within a tenant.
				List<Push> tenant_pushes = sorted_pushes.get(push.getPlatform());
				if (tenant_pushes == null) {
					tenant_pushes = new ArrayList<Push>();
					sorted_pushes.put(push.getPlatform(), tenant_pushes);
				}
				tenant_pushes.add(push);
				
				if (debug) System.out.println("Add push " + push.getName());
			}
			
			if (debug) System.out.println("All KO Push objects sorted");

			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element pushs_elem = doc.createElement("pushs");
			doc.appendChild(pushs_elem);

			if (debug) System.out.println("Root elem Done");
						
			DateFormat sdf = DateUtil.getISO8601DateFormat();

			
			for (Entry<String, List<Push>> entries : sorted_pushes.entrySet()) {
				String service_id = entries.getKey();
				List<Push> service_pushes = entries.getValue();
				Element pushs_tenant_elem = doc.createElement("tenant");
				pushs_tenant_elem.setAttribute("id", service_id);
				pushs_tenant_elem.setAttribute("count", Integer.toString(service_pushes.size()));
				pushs_elem.appendChild(pushs_tenant_elem);

				if (debug) System.out.println("Tenant " + service_id);

				for (Push push : service_pushes) {
					// With platform R1, a push named R1 is a ticket and not massive, and one named
					// X-R1 is a non-massive user push. One named X is a massive user push. A
					// ticket is therefore never massive.
					boolean massive = !push.getName().endsWith(push.getPlatform());
					boolean ticket = push.getName().equals(push.getPlatform());
					
					if (debug) System.out.println("push "  + push);
					
					Element push_elem = doc.createElement("push");
					pushs_tenant_elem.appendChild(push_elem);
					push_elem.setAttribute("id", push.getName());
					if (debug) System.out.println("push.getName() " + push.getName());
					push_elem.appendChild(MonitoringServices.childWithText(doc, "status", push.getStatus()));
					push_elem.appendChild(MonitoringServices.childWithText(doc, "user", push.getUser()));
					push_elem.appendChild(MonitoringServices.childWithText(doc, "type", ticket ? "ticket" : "user"));
					push_elem.appendChild(MonitoringServices.childWithText(doc, "massive", massive ? "true" : "false"));
					push_elem.appendChild(MonitoringServices.childWithText(doc, "data", push.getData()));

					for (Entry<String,String> entry : push.getServices().entrySet()) {
								
						System.out.print(entry.getKey() + " -> ");
						System.out.println(entry.getValue().trim());
						// A service key containing a space would be an invalid XML element name
						// and make createElement throw, so such entries are left out.
						if (!entry.getKey().contains(" ")) {
							push_elem.appendChild(MonitoringServices.childWithText(doc, "service_" + entry.getKey(), StringUtil.escape(entry.getValue().trim())));
						}
						
					}
					if (debug) System.out.println("OKOK");
					
					// Start and end use the ISO 8601 format from DateUtil, and an absent date
					// becomes an empty element.
					push_elem.appendChild(MonitoringServices.childWithText(doc, "start", push.getStart() != null ? sdf.format(push.getStart()) : ""));
					push_elem.appendChild(MonitoringServices.childWithText(doc, "end",   push.getEnd() != null   ? sdf.format(push.getEnd())   : ""));
					
				}
				
				if (debug) System.out.println("Finish Push");
			}

			
			if (debug) System.out.println("OK");
			
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			tf.setOutputProperty(OutputKeys.METHOD, "xml");
			tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

			tf.transform(new DOMSource(doc), new StreamResult(new File(output)));

			if (debug) {
				System.out.println("Result saved to " + output);
			}

			return 0;
		
		} catch (Exception ex) {

			System.err.println("Exception " + ex.getMessage());
			return 1;

		} finally {

			context.shutdown();

		}

	}

	/**
	 * Creates an element holding one text node. Special characters in the text are escaped by the
	 * transformer when it writes the file.
	 */
	private static Element childWithText(Document document, String tag, String text) {
		Element elem = document.createElement(tag);
		elem.appendChild(document.createTextNode(text));
		return elem;
	}
}
