/*
 * Loads an entitlement order XML document into Order objects and then applies them to the database
 * for each order's admin user. domParse fills the orders list, the trigram set and the DSX flag.
 * processOrders must come after it, since it only walks orders already parsed. For each order,
 * process runs one read-write transaction per environment: it ensures the person exists, grants
 * licences the user does not yet own, updates active roles and workspace membership, and commits.
 * For active platform members it then pushes the user data and waits for the result. Orders and
 * trigrams are never cleared, so repeated parses accumulate.
 */
package com.lanvebex.i3dx.appsservices.order;

import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosUser;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.bean.Order;
import com.lanvebex.i3dx.appsmodel.model.bean.OrderAgreement;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.DSPassportServicesREST;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.ProductServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.passport.PassportServices;
import com.lanvebex.i3dx.appsservices.platform.PlatformServices;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestSender;
import com.lanvebex.i3dx.appsservices.push.data.PushData;
import com.lanvebex.i3dx.appsservices.push.data.PushDataUser;
import com.lanvebex.i3dx.appsservices.util.CASUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OrderServices implements IOrderService {

  private final Logger                      logger  = LoggerFactory.getLogger(OrderServices.class);

  /**
   * Reset to false at the start of each domParse. Set to true once any EntitlementSource child has
   * the value DSX.Client.Order, in any letter case.
   */
  private boolean                           dsxmode = false;

  /**
   * Filled by domParse and read by processOrders. Entries from earlier parses stay in the list.
   */
  private ArrayList<Order>                  orders  = new ArrayList<Order>();

  /**
   * Trigrams of kept product features from every "new" entitlement across all parses, with
   * duplicates collapsed by the set.
   */
  private Set<String> _licences  = new HashSet<>();

  @Override
  public Set<String> getLicenses() {
    // Returns the field itself, so a caller that changes the set changes this service's state.
    return _licences;
  }

  @Override
  public boolean domParse(File order) throws ParserConfigurationException, SAXException, IOException {

    PCS pcs = new PCS("orderServices-parse"); //$NON-NLS-1$
    this.dsxmode = false;

    // setFeature throws ParserConfigurationException when the parser lacks a feature, and domParse
    // passes that on to the caller. The features must be set before newDocumentBuilder so that the
    // builder uses them.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // do not resolve external entities or DTDs from the order file
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
    factory.setXIncludeAware(false);
    factory.setExpandEntityReferences(false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document doc = builder.parse(order);
    // Merges adjacent text nodes, so getText, which reads only the first child, sees an element's
    // whole text.
    doc.getDocumentElement().normalize();

    // A wrong root returns false before any order is added.
    if (!doc.getDocumentElement()
        .getNodeName()
        .equals("EntitlementMgt")) { //$NON-NLS-1$
      this.logger.error("Expecting EntitlementMgt as root element, got {}", doc.getDocumentElement()
          .getNodeName()); //$NON-NLS-1$
      return false;
    }
    pcs.lap("check"); //$NON-NLS-1$
    // A root that holds only whitespace still has child nodes, so it passes this test, adds no
    // order and returns true.
    if (doc.getDocumentElement()
        .hasChildNodes()) {
      NodeList nList = doc.getDocumentElement()
          .getChildNodes();
      // Holds the latest Agreement seen in document order. Each Entitlement is paired with the one
      // closest before it, and entitlements that precede every Agreement get none.
      OrderAgreement agreement = null;
      for (int temp = 0; temp < nList.getLength(); temp++) {
        Node nNode = nList.item(temp);
        if (nNode.getNodeType() == Node.ELEMENT_NODE) {

          // getAttribute returns an empty string for a missing attribute, so the comparison simply
          // fails rather than throwing.
          if (nNode.getNodeName()
              .equalsIgnoreCase("EntitlementSource") //$NON-NLS-1$
              && ((Element) nNode).getAttribute("value")
              .equalsIgnoreCase("DSX.Client.Order")) {//$NON-NLS-1$//$NON-NLS-2$
            this.dsxmode = true;
            this.logger.info("Entitlement is from DSX"); //$NON-NLS-1$
          }
          if (nNode.getNodeName()
              .equalsIgnoreCase("Agreement")) {//$NON-NLS-1$
            agreement = handleAgreement((Element) nNode);
          }

          // The name test is case-sensitive. Every other element, including the EntitlementSource
          // and Agreement just handled, is logged here and skipped.
          if (!nNode.getNodeName()
              .equals("Entitlement")) { //$NON-NLS-1$
            this.logger.error("Expecting Entitlement node, got {}", nNode.getLocalName()); //$NON-NLS-1$
            continue;
          }

          Element eElement = (Element) nNode;
          String status = eElement.getAttribute("status"); //$NON-NLS-1$
          // Only the exact status "new" is kept. A missing status reads as an empty string and is
          // skipped.
          if (!status.equals("new")) { //$NON-NLS-1$
            this.logger.info("Ignore entitlement having status " + status); //$NON-NLS-1$
            continue;
          }

          Order eOrder = new Order();
          NodeList cList = eElement.getChildNodes();
          for (int im = 0; im < cList.getLength(); im++) {

            Node cNode = cList.item(im);

            if (cNode.getNodeType() == Node.ELEMENT_NODE) {

              Element cElement = (Element) cNode;
              // Child names are upper-cased, so these cases match in any letter case. A repeated
              // element overwrites the earlier value.
              switch (cElement.getNodeName()
                  .toUpperCase()) {

                case "LICENSINGSCHEME": //$NON-NLS-1$
                  eOrder.setLicensingScheme(getText(cElement));
                  break;

                // processOrders later skips any order whose admin id is null or empty.
                case "ADMINID": //$NON-NLS-1$
                  eOrder.setUserid(getText(cElement));
                  break;

                case "CUSTOMERSITE": //$NON-NLS-1$
                  eOrder.setCustomerSite(getText(cElement));
                  break;

                case "PRODUCTFEATURE": //$NON-NLS-1$
                  String[] tokens = handleProductFeature(cElement);
                  // Tokens are {soid, trigram, model}. A feature is kept when Model is absent or
                  // exactly "NamedUser". A feature with ProductFeatureId "ABC" and no Model adds
                  // "ABC" to the set. An empty Model element reads as "", so that feature is
                  // dropped.
                  if (tokens[2] == null || tokens[2].equals("NamedUser")) { //$NON-NLS-1$
                    this._licences.add(tokens[1]); // keep trigram
                    eOrder.add(tokens);
                  }
                  break;

                case "SALESMODEL": //$NON-NLS-1$
                  eOrder.setSource(getText(cElement));
                  break;

                default:
                  this.logger.debug("Node[{} : {}] is ignored", //$NON-NLS-1$
                    cElement.getNodeName(), getText(cElement));
                  break;

              }
            }

          }

          // getText never returns null, so the agreement is attached exactly when the Id,
          // Category, Url and Version elements were all present, even if empty.
          if (isValidOrder(agreement)) {
            eOrder.setAgreement(agreement);
          }

          // The order is kept even if it has no admin id or no kept features.
          this.orders.add(eOrder);
        }
        pcs.lap("node#" + temp); //$NON-NLS-1$
      }
    } else {
      this.logger.error("There are no Entitlement nodes"); //$NON-NLS-1$
      return false;
    }

    pcs.lap("done").log(); //$NON-NLS-1$

    return true;
  }

  /**
   * Date and DownloadUrl are optional. Only these four fields are required.
   */
  private boolean isValidOrder(OrderAgreement agreement) {
    return agreement != null && agreement.getId() != null && agreement.getCategory() != null &&
           agreement.getUrl() != null && agreement.getVersion() != null;
  }

  /**
   * Unlike entitlement children, these element names match case-sensitively, and unknown ones are
   * only traced.
   */
  private OrderAgreement handleAgreement(Element node) {
    NodeList cList = node.getChildNodes();
    OrderAgreement agreement = new OrderAgreement();
    for (int im = 0; im < cList.getLength(); im++) {

      Node cNode = cList.item(im);

      if (cNode.getNodeType() == Node.ELEMENT_NODE) {

        Element cElement = (Element) cNode;
        switch (cElement.getNodeName()) {

          case "Id": //$NON-NLS-1$
            agreement.setId(getText(cElement));
            break;

          case "Category": //$NON-NLS-1$
            agreement.setCategory(getText(cElement));
            break;

          case "Version": //$NON-NLS-1$
            agreement.setVersion(getText(cElement));
            break;

          case "Date": //$NON-NLS-1$
            agreement.setDate(getText(cElement));
            break;

          case "Url": //$NON-NLS-1$
            agreement.setUrl(getText(cElement));
            break;

          case "DownloadUrl": //$NON-NLS-1$
            agreement.setDownloadUrl(getText(cElement));
            break;

          default:
            this.logger.trace("Node[{} : {}] is ignored", //$NON-NLS-1$
              cElement.getNodeName(), getText(cElement));
            break;

        }
      }

    }
    return agreement;
  }

  /**
   * Returns "" for an empty element, or when the first child is an element, a comment or a CDATA
   * section (a CDATA section is a different node type). Otherwise it returns the first child's
   * text, trimmed.
   */
  private String getText(Element eElement) {
    if (eElement.getFirstChild() != null && eElement.getFirstChild()
        .getNodeType() == Node.TEXT_NODE) {
      return eElement.getFirstChild()
          .getNodeValue()
          .trim();
    } else {
      return ""; //$NON-NLS-1$
    }
  }

  /**
   * Returns values by position, as callers index them: 0 soid, 1 trigram, 2 model. Elements that
   * are absent stay null.
   */
  private String[] handleProductFeature(Element node) {
    NodeList cList = node.getChildNodes();
    String soid = null;
    String trigram = null;
    String uofm = null;

    for (int im = 0; im < cList.getLength(); im++) {
      Node cNode = cList.item(im);
      if (cNode.getNodeType() == Node.ELEMENT_NODE) {
        Element cElement = (Element) cNode;
        switch (cElement.getNodeName()
            .toUpperCase()) {

          case "PRODUCTFEATUREID": //$NON-NLS-1$
            trigram = getText(cElement);
            break;

          case "ONLINEINSTANCEID": //$NON-NLS-1$
            soid = getText(cElement);
            break;

          case "MODEL": //$NON-NLS-1$
            uofm = getText(cElement);
            break;

          default:
            this.logger.debug("Node[{} : {}] is ignored", //$NON-NLS-1$
              cElement.getNodeName(), getText(cElement));
            break;

        }
      }
    }
    return new String[] { soid, trigram, uofm };
  }

  @Override
  public boolean processOrders(Context context) {
    this.logger.debug("Process orders"); //$NON-NLS-1$
    boolean result = true;
    Matrix mql = new Matrix(context);
    for (Order order : this.orders) {
      if (order.getUserid() != null && !order.getUserid()
          .isEmpty()) {

        result &= process(mql, order);
      }
    }
    return result;
  }

  /**
   * Each environment key in the order's licence map is handled in its own transaction. A caught
   * exception marks failure and moves on to the next environment, but the return statements inside
   * the loop end the whole order.
   */
  private boolean process(Matrix mql, Order order) {

    PCS pcs = new PCS("jpo-selfexp-process"); //$NON-NLS-1$
    this.logger.info("Process order {}", order); //$NON-NLS-1$
    boolean result = true;
    for (Map.Entry<String, HashSet<String>> entry : order.getLicenses()
        .entrySet()) {

      String environment = entry.getKey();
      HashSet<String> licences = entry.getValue();

      this.logger.debug("Handle environment {}", environment); //$NON-NLS-1$
      PCS pcsEnv = new PCS("jpo-selfexp-process-env"); //$NON-NLS-1$
      boolean res = true;

      try {

        mql.beginTransactionReadWrite();
        pcsEnv.lap("transaction"); //$NON-NLS-1$
        ComputingEnvironment compe = new ComputingEnvironment(environment);
        mql.fetch(compe);

        Map<CASUtil.Attribute, String> userMap = new DSPassportServicesREST(mql, compe).getUserDetails(order.getUserid(),
            DSPassportServicesREST.SearchType.username);

        // Fails only when the lookup returns an id that differs, ignoring case, from the order's
        // admin id. A map with no id passes.
        if (userMap.containsKey(CASUtil.Attribute.id) &&
            !userMap.get(CASUtil.Attribute.id).equalsIgnoreCase(order.getUserid())) {
          this.logger.error("Unable to fetch information from DSPassport for user {}", order.getUserid()); //$NON-NLS-1$
          mql.abort();
          // Returning here aborts this environment and skips every remaining environment of the
          // order.
          return false;
        }
        this.logger.debug("Infos for user {} fetched from 3DPassport", order.getUserid()); //$NON-NLS-1$

        Person person = BusinessObjectFactory.getInstance()
            .getPerson(PassportServices.getPassportId(mql, userMap));
        HasMembers hasMembers = new HasMembers(person, compe);

        // A missing person is created from the same lookup data before any grant.
        if (!mql.existsAndFetch(person)) {
          this.logger.info("User {} does not exist is MyApps yet", order.getUserid()); //$NON-NLS-1$
          PersonServices.create(mql, userMap);
          this.logger.debug("User {} created in MyApps", person); //$NON-NLS-1$
          pcsEnv.lap("create-user"); //$NON-NLS-1$
        }
        pcsEnv.lap("fetch-user"); //$NON-NLS-1$

        if (compe.isPlatform() && !PersonUtil.isGranted(mql, person, compe)) {
          this.logger.debug("User {} is not granted on platform {} yet", person, compe); //$NON-NLS-1$
          // Returns success for the whole order without granting, committing or visiting later
          // environments.
          return true;
        }

        mql.fetch(hasMembers);

        this.logger.debug("Order products are {}", Util.dump(licences)); //$NON-NLS-1$
        if (compe.isPlatform() && !hasMembers.isGranted()) {
          this.logger.error("User {} is not granted on platform {}", person, compe); //$NON-NLS-1$
          mql.abort();
          return false;
        }

        Set<License> licenses = UserRoleUtil.getUserProducts(mql, person.getName(), compe.getName());
        this.logger.debug("User {} owns licenses on {}: [{}]", person, compe, LicenseUtil.dumpSet(licenses)); //$NON-NLS-1$

        pcsEnv.lap("owned");
        Set<String> grantable = new HashSet<String>();
        // The grantable set is the ordered trigrams minus those already owned. For an order of {A,
        // B} where B is owned, only A is granted, and B is logged as a warning.
        for (String trigram : licences) {
          boolean found = false;
          for (License lic : licenses) {
            if (lic.getTrigram()
                .equals(trigram)) {
              this.logger.warn("User {} already owns license {} on environment {}", person, trigram, compe); //$NON-NLS-1$
              found = true;
              break;
            }
          }
          if (!found) {
            grantable.add(trigram);
          }
        }
        pcsEnv.lap("owns"); //$NON-NLS-1$

        this.logger.debug("Not owned products are [{}]", Util.dump(grantable)); //$NON-NLS-1$

        DSLSInfosUser dsLS = DSLSApi.user(mql, compe.getName(), person.getLogin(mql));
        this.logger.debug(dsLS.toString());
        pcsEnv.lap("dsls");
        if (!res) {
          result = false;
          continue;
        }

        Affinity personAffinity = AffinityUtil.fetch(mql, person);
        // The active_roles affinity is read as a comma-separated set, so adding trigrams that are
        // already present changes nothing.
        Set<String> activeRoles = Util.csvToSet(personAffinity.getAffinity("active_roles")); //$NON-NLS-1$

        for (String r : grantable) {
          License license = new License(r);
          ProductServices.grantProduct(mql, person, compe.getName(), license);
          activeRoles.add(r);
        }
        pcsEnv.lap("grant");
        // The affinity is saved by AffinityUtil.update further down, before the commit.
        personAffinity.setAffinity("active_roles", Util.dump(activeRoles)); //$NON-NLS-1$
        pcsEnv.lap("active-roles");

        PersonServices.refreshCompassID(mql, personAffinity, false);
        PersonServices.updateLastModified(mql, personAffinity, false);
        PersonUtil.updateStartupLastModified(mql, person.getName());
        pcsEnv.lap("refresh");

        // For a workspace the user is not yet on, the grant state depends on linked platforms. It
        // is ACTIVE when a granted platform links to this one. It is PENDING when none does but a
        // pending platform does. Otherwise it is ACTIVE.
        if (compe.isWU()) {
          if (!PersonUtil.isGranted(mql, person, compe)) {
            this.logger.debug("User {} is not granted on wu {} yet", person, compe); //$NON-NLS-1$
            boolean isGrantedOnLinked = false;
            for (Map.Entry<?, ComputingEnvironment> p : ComputingEnvironmentUtil
                .fetchGrantedPlatforms(mql, person)
                .entrySet()) {
              isGrantedOnLinked |= p.getValue()
                  .getLinkedEnvironment()
                  .equals(compe.getName());
            }
            // pending on the WU only when a linked platform is pending and none is granted
            boolean isPendingOnLinked = false;
            if (!isGrantedOnLinked) {
              for (Map.Entry<?, ComputingEnvironment> p : ComputingEnvironmentUtil
                  .fetchPendingPlatforms(mql, person)
                  .entrySet()) {
                isPendingOnLinked |= p.getValue()
                    .getLinkedEnvironment()
                    .equals(compe.getName());
              }
            }
            PlatformServices.grantWU(mql, person, compe, isPendingOnLinked ? HasMembers.State.PENDING : HasMembers.State.ACTIVE);
            this.logger.debug("User {} successfully granted on wu {}", person, compe); //$NON-NLS-1$
          } else {
            this.logger.debug("User {} is already granted on wu {}", person, compe); //$NON-NLS-1$
          }
        }
        pcsEnv.lap("wu");

        AffinityUtil.update(mql, personAffinity);
        pcsEnv.lap("affinity");

        // The commit happens before the push, so a failed push does not undo the grants.
        mql.commit();
        pcsEnv.lap("commit");

        // Only platform members whose membership is active are pushed.
        if (compe.isPlatform() && hasMembers.isActive()) {
          this.logger.debug("User {} is active on platform {} data needs to be synchronized", person, compe); //$NON-NLS-1$
          UserPushRequestSender sender = null;

          PushData data = new PushData(compe.getName());
          LicenseUtil.hydrate(licenses, new PackagingServices().prerequisite());
          PushDataUser pdr = new PushDataUser(mql, person, compe.getName());
          pdr.setLoginAndUIDAndEmailAndFirstNameAndLastName(person);
          pdr.addRoles(person.getName(), compe, licenses);
          pdr.setActive(1);
          pdr.setState(1);
          // ADMIN maps to 1 and any other role to 0. The status is the membership visibility in
          // lower case.
          pdr.setRole(hasMembers.getRole()
              .equals(HasMembers.Role.ADMIN) ? 1 : 0);
          pdr.setStatus(hasMembers.getVisibility().toString().toLowerCase());

          data.add(pdr);
          sender = new UserPushRequestSender(mql, data, null);

          this.logger.debug("Begin PUSH");
          // start followed by join runs the sender on its own thread but waits for it, so the push
          // is synchronous.
          sender.start();
          sender.join();
          this.logger.debug("Done PUSH");
          UserPushRequestSender.RESULT pushResult = sender.getResult()
              .get(person.getName());
          this.logger.debug("Push result is {}", pushResult);
          // If the sender recorded no result for this person, the switch on null throws. The catch
          // below then marks this environment as failed.
          switch (pushResult) {
            case NOT_STARTED:
              this.logger.error("Push not started");
              res = false;
              break;
            case FAILED_MYAPPS:
              this.logger.error("Push MyApps error");
              res = false;
              break;
            case FAILED_CALLBACK:
              this.logger.error("Push callbask error");
              res = false;
              break;
            case FAILED_SERVICES:
              this.logger.error("Push services error");
              res = false;
              break;
            case LOCKED:
              this.logger.error("Push locked error");
              res = false;
              break;
            case SUCCESS:
              this.logger.debug("Push success");
              break;
            default:
              this.logger.error("Push unknown error");
              res = false;
              break;
          }
          pcsEnv.lap("push");
        }

        // Only SUCCESS keeps res true. Any other outcome makes the whole order report false, even
        // though the environment was already committed.
        if (!res) {
          result = false;
          continue;
        }

        // Timing is logged only for environments that finished without failure.
        pcsEnv.log();

      } catch (Exception e) {
        // An exception in any step fails this environment, and the loop continues with the next
        // one.
        this.logger.error("Exception in process order", e);
        result = false;
      }
    }

    pcs.stop()
        .log();
    return result;
  }
  
  @Override
  public boolean isDsxmode() {
    return this.dsxmode;
  }
  
  @Override
  public ArrayList<Order> getOrders() {
    return this.orders;
  }
}
