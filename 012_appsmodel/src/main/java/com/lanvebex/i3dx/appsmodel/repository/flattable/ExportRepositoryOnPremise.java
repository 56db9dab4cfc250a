/*
 * Builds the list of user roles for an on-premise setup. It fetches the assignation of licenses
 * per user through UserRoleUtil with the inherited matrix. Each license is resolved to a product
 * through the given mapping, and licenses without a product are dropped. Each remaining license
 * becomes one UserRole, typed as custom app, custom role, rich-client role or web role.
 */
package com.lanvebex.i3dx.appsmodel.repository.flattable;

import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportRepositoryOnPremise extends ExportRepository
{
   private static final Logger logger = LoggerFactory.getLogger(ExportRepositoryOnPremise.class);

   public ExportRepositoryOnPremise(Context context, Type type)
   {
      super(context, type);
   }

   /**
    * @see ExportRepository#getUserRoles
    *
    */
   @Override
   public List<UserRole> getUserRoles(Set<String> tenants, Map<Product, Product> licenseMapping) throws Exception
   {
      List<UserRole> listUserRoles = new ArrayList<UserRole>();
      Assignation assign;
      // A failed lookup is logged and rethrown as a plain Exception whose message includes the
      // cause's text. The original exception is not chained.
      try
      {
         assign = getProductsForEnvironment(tenants);
      }
      catch (Exception e)
      {
         logger.error("Problem to retrieve the assignation : {}", e);
         throw new Exception("Problem to retrieve the assignation : " + e);
      }
      logger.debug("value of assignation : {}", assign);
      for (String userId : assign.getUsers())
      {
         for (License license : assign.getLicensesByUser(userId))
         {
            // The tenant comes from the first element the set's iterator returns. With several
            // tenants, which one is used depends on the set's iteration order, and an empty set
            // throws NoSuchElementException here.
            UserRole userRole = new UserRoleImpl(license.getTrigram(), userId, tenants.iterator().next());
            // Must run before getProduct, because hydrate resolves the product from the mapping.
            license.hydrate(licenseMapping);
            Product product = license.getProduct();

            // A license with no product adds no role, although a UserRole object was already built
            // for it.
            if (product == null)
            {
               //No licence
               continue;
            }

            // The order of the checks decides the type. Custom app wins over custom role, which
            // wins over rich client, and anything else is a web role.
            if (ProductUtil.isTrueCustomApp(product))
            {
               userRole.setRoleType(UserRole.Type.CUSTOMAPP);
            }
            else if (ProductUtil.isCustomRole(product))
            {
               userRole.setRoleType(UserRole.Type.CUSTOMROLE);
            }
            else if (product.isRichClient()) // search for WU type
            {
               userRole.setRoleType(UserRole.Type.ROLE_WU);
               // Only the rich-client and web branches set licensed. Custom app and custom role
               // entries keep whatever UserRoleImpl starts with.
               userRole.setLicensed(true);
            }
            else
            {
               userRole.setRoleType(UserRole.Type.ROLE_WA);
               userRole.setLicensed(true);
            }
            listUserRoles.add(userRole);
         }
      }
      logger.trace("value of listUserRoles : {}", listUserRoles);
      return listUserRoles;
   }

   /**
    * Delegates the assignation lookup for the given ids to UserRoleUtil using this repository's
    * matrix.
    */
   public Assignation getProductsForEnvironment(Set<String> nexusIds) throws MQLException, MatrixException
   {
      return UserRoleUtil.getProductsForEnvironment(matrix, nexusIds);
   }
}
