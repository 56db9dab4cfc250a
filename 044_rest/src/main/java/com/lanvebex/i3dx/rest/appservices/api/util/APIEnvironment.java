/*
 * Builds "environments" resources and the JSON object of service URLs shown on platform
 * environments. The expected order is: tenantIndependantServices reads fixed URLs through the
 * Matrix context; services merges those with this environment's entries from a set of Service
 * records; environment attaches that object as the "services" attribute. The id is always the
 * environment name.
 */
package com.lanvebex.i3dx.rest.appservices.api.util;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsservices.util.URLUtil;
import com.lanvebex.i3dx.rest.appservices.api.APIUtil;
import com.lanvebex.i3dx.rest.appservices.api.core.APIAttributes;
import com.lanvebex.i3dx.rest.appservices.api.core.APILinks;
import com.lanvebex.i3dx.rest.appservices.api.core.APIRelationship;
import com.lanvebex.i3dx.rest.appservices.api.core.APIRelationships;
import com.lanvebex.i3dx.rest.appservices.api.core.APIResource;
import com.calnera.apps.domain.util.FrameworkException;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class APIEnvironment {

  public static APIResource.Builder environmentResource(Matrix matrix, ComputingEnvironment env) throws FrameworkException {
    return APIResource.builder("environments", env.getName());
  }

  /**
   * Platform environments get the full attribute set: folder, level, request, try, cookie, legal,
   * footer, the optional services object and the optional "wu" link. Non-platform environments get
   * only name, platform and request.enabled, and both the services argument and the linked
   * environment are ignored.
   */
  public static APIResource.Builder environment(Matrix matrix, ComputingEnvironment env, JsonObjectBuilder services, String referer) throws FrameworkException, MalformedURLException {
    APIResource.Builder builder = APIEnvironment.environmentResource(matrix, env);
    APILinks.builder()
      .self(APIUtil.getApiPath(matrix, referer, "environments/" + env.getName()));
    if (env.isPlatform()) {
      APIAttributes.APIAttributesBuilder attrBuilder = APIAttributes.builder()
        .add("name", env.getDisplayName())
        .add("platform", env.isPlatform())
        .add("folder", env.getFolder())
        .add("level", env.getLevel())
        .add("request", Json.createObjectBuilder()
          .add("enabled", env.isRoleRequest())
        )
        .add("try", Json.createObjectBuilder()
          .add("enabled", env.isSelfExperience())
          .add("approval", env.isSelfExperienceApproval())
        )
        .add("cookie", Json.createObjectBuilder()
          .add("enabled", env.isCookiesNotify())
          .add("language", env.getCookiesLanguage())
          .add("message", env.getCookiesMessage())
          .add("duration", env.getCookiesValidity())
        )
        .add("legal", Json.createObjectBuilder()
          .add("dp", env.getDP())
          .add("tos", env.getTOS())
          .add("language", env.getPrivacyLanguage())
          .add("message", env.getPrivacyMessage())
          .add("infos", env.getLegalInfos())
        )
        .add("footer", env.isFooterDisplay());
      // A null services argument leaves the key out rather than writing an empty object.
      if (services != null) {
        attrBuilder.add("services", services);
      }
      builder.attributes(attrBuilder.build());
      // A non-empty linked environment name adds a "wu" relationship. It points to
      // "environments/<linked name>", with "environments" as the resource type and the linked name
      // as the id.
      if (!env.getLinkedEnvironment().isEmpty()) {
        builder
          .relationships(APIRelationships.builder()
            .relationship("wu", APIRelationship.builder()
              .links(APILinks.builder()
                .related(APIUtil.getApiPath(matrix, referer, "environments/" + env.getLinkedEnvironment()))
              .build())
              .data(APIResource.builder("environments", env.getLinkedEnvironment()).build())
            .build())
          .build());
      }
    }
    else {
      builder
      .attributes(APIAttributes.builder()
        .add("name", env.getDisplayName())
        .add("platform", env.isPlatform())
        .add("request", Json.createObjectBuilder()
          .add("enabled", env.isRoleRequest())
        )
      .build());
    }
    return(builder);
  }

  /**
   * Service entries are added first and tenant-independent entries second. A JsonObjectBuilder
   * replaces the value of an existing name, so a key present in both keeps the tenant-independent
   * value. With the keys written here, the two groups do not overlap.
   */
  public static JsonObjectBuilder services(ComputingEnvironment env, Set<Service> services, Map<String, String> tenantIndependent) {
    JsonObjectBuilder builder = Json.createObjectBuilder();
    addServices(builder, env, services);
    for (Map.Entry<String, String> entry : tenantIndependent.entrySet()) {
      builder.add(entry.getKey(), entry.getValue());
    }
    return(builder);
  }

  /**
   * Only services whose environment name equals env.getName() count. If two matching services
   * share a name, the later one overwrites the earlier, and Set iteration order decides which one
   * is later.
   */
  private static void addServices(JsonObjectBuilder services, ComputingEnvironment env, Set<Service> services4p) {
    for (Service service : services4p) {
      if (!service.getComputingEnvironment().equals(env.getName())) {
        continue;
      }
      // Unrecognised service names fall through the switch and add nothing. For example, one SPACE
      // service with URL U gives four keys: 3DSpace=U, plus 3DSearch, hpc and 3DDesign, each
      // derived from U by URLUtil.
      switch (service.getServiceName()) {
        case "SPACE" :
          services.add("3DSpace", service.getUrl());
          services.add("3DSearch", URLUtil.enoviaToSearch(service.getUrl()));
          services.add("hpc", URLUtil.enoviaToHPC(service.getUrl()));
          services.add("3DDesign", URLUtil.enoviaToDesign(service.getUrl()));
          break;
        case "SWYM" :
          services.add("3DSwym", service.getUrl());
          break;
        case "RTC" :
          services.add("3DMessaging", service.getUrl());
          break;
        case "TAGGER" :
          services.add("6WTag", service.getUrl());
          break;
      }
    }
  }
  
  /**
   * Always returns six entries read from environment properties. The passport and store URLs are
   * reduced to their base URL, while the other four are used exactly as read.
   */
  public static Map<String, String> tenantIndependantServices(Matrix matrix) throws FrameworkException {
    Map<String, String> tenantIndependent = new HashMap<>();
    tenantIndependent.put("3DCompass", EnvPropertyUtil.getMyAppsURL(matrix.getContext()));
    tenantIndependent.put("3DDashboard", EnvPropertyUtil.getIFWEURL(matrix.getContext()));
    tenantIndependent.put("3DPassport", URLUtil.baseURL(EnvPropertyUtil.getPassportURL(matrix.getContext())));
    tenantIndependent.put("3DStore", URLUtil.baseURL(EnvPropertyUtil.getDSCommerceURL(matrix.getContext())));
    tenantIndependent.put("GeoService", EnvPropertyUtil.getGeoServiceURL(matrix.getContext()));
    tenantIndependent.put("OnePart", EnvPropertyUtil.getOnePartURL(matrix.getContext()));
    return(tenantIndependent);
  }  

}
