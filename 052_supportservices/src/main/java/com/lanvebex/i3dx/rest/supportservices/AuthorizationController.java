package com.lanvebex.i3dx.rest.supportservices;

import com.lanvebex.i3dx.appsmodel.collections.AccessControls;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.repository.CacheManager;
import com.lanvebex.i3dx.appsmodel.repository.CacheManagerRepository;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.FeatureRepository;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/authorization")
public class AuthorizationController extends RestService {
    private static final Logger logger = LoggerFactory.getLogger(AuthorizationController.class);

    /**
     *  @api {get} /authorization/cache/flush Flush Configuration Cache
     *  @apiDescription Resets the cached feature configuration.
     *  @apiName AuthorizationCacheFlush
     *  @apiGroup Authorization
     *
     *  @apiPermission Support access.
     *
     * @apiExample cURL Example:
     *    curl -i -u my-login https://<server>/resources/AppsMngtSupport/authorization/cache/flush
     *
     * @apiSuccessExample Success-Response:
     *     HTTP/1.1 200 OK
     *
     * @apiError (403) Forbidden User has no support access.
     * @apiError (500) InternalErrorException The server encountered an unexpected condition which prevented it from fulfilling the request.
     *
     * @return Response
     * @throws MatrixException
     */
    @GET
    @Path("/cache/flush")
    @Produces(MediaType.APPLICATION_JSON)
    public Response flushCache(@Context HttpServletRequest request) throws MatrixException {
        // Each call opens its own Matrix. The finally block shuts its context down on every path,
        // including the forbidden return.
        Matrix matrix = new Matrix();
        try {

            logger.debug("Authenticate as DB admin");
            // The support-access check below reads through this admin context. The caller's
            // identity comes from the CAS attributes, not from this login.
            matrix.authenticateAsDBAdmin();
            String userId = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
            logger.debug("name of user : {}", userId);

            if (!AccessControls.hasAuthorizationSupportAccess(matrix, userId)) {
                return RestResponse.forbidden();
            }

            // The resets run without a transaction, one after another. An exception partway leaves
            // the earlier resets applied and answers 500.
            FeatureRepository cacheManagerRepository = FactoryRepository.getInstance().getFeatureRepository(matrix);
            cacheManagerRepository.resetRolesConfigurationToInviteOnPublicPlatform();
            cacheManagerRepository.resetUserUIDSynchroActivated();
            cacheManagerRepository.resetIndustryRoleFeature();
            cacheManagerRepository.resetPortfolioFeature();
            // This reset is static, unlike the ones above that go through the repository instance.
            FeatureRepositoryImpl.resetPassportUuidActivated();

            return RestResponse.success("OK");
        } catch (Exception e) {
            return RestUtil.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        } finally {
            matrix.getContext().shutdown();
        }
    }


    /**
     *  @api {get} /authorization/feature/{key} Toggle Feature
     *  @apiDescription Toggles the state of a known feature. A feature that is not stored yet is created as enabled.
     *      Failures while toggling are logged and the call still answers OK.
     *  @apiName AuthorizationFeatureToggle
     *  @apiGroup Authorization
     *
     * @apiExample cURL Example:
     *    curl -i -u my-login https://<server>/resources/AppsMngtSupport/authorization/feature/{key}
     *
     * @apiSuccessExample Success-Response:
     *     HTTP/1.1 200 OK
     *
     * @apiError (400) BadRequest The key is not a known feature.
     *
     * @param feature
     *      the feature key to toggle
     * @return Response
     * @throws MatrixException
     */
    @GET
    @Path("/feature/{key}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response featureToggle(@PathParam("key") String feature, @Context HttpServletRequest request) throws MatrixException {

        // Unknown keys get 400 before any database connection is opened, so no shutdown is needed
        // on that path.
        if (FeatureRepositoryImpl.isFeature(feature)) {
            Matrix matrix = new Matrix();
            try {
                matrix.authenticateAsDBAdmin();
                String userId = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
                if (!AccessControls.hasAuthorizationSupportAccess(matrix, userId)) {
                    return RestResponse.forbidden();
                }
                matrix.beginTransactionReadWrite();

                CacheManagerRepository cacheManagerRepository = FactoryRepository.getInstance().getCacheManagerRepository(matrix);

                CacheManager cacheValue = cacheManagerRepository.getCacheManager(feature);
                // A missing entry is created as "true". An existing entry flips, and any stored
                // value other than "true" (ignoring case), null included, becomes "true".
                if( !matrix.existsAndFetch(cacheValue)) {
                    cacheValue.setValue("true");
                    cacheManagerRepository.create(cacheValue);
                }else{
                    String currentValue = cacheValue.getValue();
                    cacheValue.setValue(String.valueOf(!"true".equalsIgnoreCase(currentValue)));
                    cacheManagerRepository.update(cacheValue);
                }
                matrix.commitWithCheck();
                // The cached feature is reset only after the commit succeeds, so a failed write
                // leaves the cache as it was.
                FeatureRepositoryImpl.resetFeature(feature);

            } catch (Exception e) {
                // Errors, a failed commit included, are only logged here.
                logger.error("Feature toggle failed :", e);
            } finally {
                matrix.getContext().shutdown();
            }
            // This is also reached after a caught failure, so OK does not prove the toggle was
            // stored.
            return RestResponse.success("OK");
        }else{
            return RestResponse.badRequest("KO");
        }
    }
}
