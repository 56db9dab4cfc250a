/*
 * Builds product packaging views from two sources. An MQL query run through the driver turns
 * user-experience products into Product objects, which are held in a lazily loaded map. The
 * IWACheckPackaging facade supplies WAProdData records, which are wrapped in PackagingProduct. The
 * MQL lookups need a driver, either built from the Context or injected through driver(). On the
 * MQL side, products are classified by marker trigrams in each product's derivative set.
 */
package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriverV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObjectV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.admin.util.ProductDependency;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.licensing.authorizations.WAProdData;
import com.lanvebex.licensing.authorizations.WAProdListStatus;
import com.lanvebex.licensing.authorizations.WAProdStatus;
import com.lanvebex.licensing.authorizations.WAUEProperty;
import com.lanvebex.licensing.wa.WALicenser;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class loads the Application Managed Packaging from MQL and WACheckPackaging
 *
 */
public class PackagingRepository implements IPackagingRepository {
  /**
   * product is a facade of WAProdData
   */
  static public class PackagingProduct {
    private WAProdData waProdData;

    public PackagingProduct(final WAProdData waProdData) {
      super();
      this.waProdData = waProdData;
    }

    public String trigram() {
      return waProdData.getProductName();
    }

    public String description() {
      // A trigram equal to internalds in any letter case gets the fixed description InternalDS
      // instead of the licensing one.
      return "internalds".equalsIgnoreCase(trigram())
          ? "InternalDS"
          : waProdData.getDescription();
    }

    public boolean isUserexperience() {
      return waProdData.isUserExperience();
    }

    public boolean isOption() {
      return waProdData.isNoCap();
    }

    public boolean isHidden() {
      return waProdData.isHiddenRoleAndApps();
    }

    public boolean isPlatform() {
      return waProdData.isPlatformProduct();
    }

    public boolean isNotDeprecated() {
      return !waProdData.isDeprecatedProduct();
    }

    public boolean isNotSystem() {
      return !waProdData.isSystemProduct();
    }

    public boolean isCredit() {
      return waProdData.isCredit();
    }

    public boolean isToken() {
      return waProdData.isToken();
    }

    public boolean isIndustryUser() {
      return waProdData.HasProperty(WAUEProperty.TYPE_AGGREGATE);
    }

    public boolean isRichClient() {
      return waProdData.isWhereUsedNamedUser();
    }

    public boolean hasAdditionnalContent() {
      return waProdData.isWithAdditionnalContent();
    }

    public boolean isOrPrereq() {
      return waProdData.hasOrPrerequisite();
    }

    public String[] apps() {
      return clean(waProdData.getAuthorizedApps(true));
    }

    public String[] derivatives() {
      return clean(waProdData.getAuthorizedProducts(true));
    }

    public String serverPart() {
      // A missing server part name gives an empty string rather than null.
      return Optional.ofNullable(waProdData.getServerPartName()).orElse("");
    }

    private String[] clean( String[] names) {
      // A null array is treated as empty. Each name loses a trailing .prd and the names go into a
      // Set, so duplicates are dropped and the order is not kept; for example, {ABC.prd, ABC}
      // becomes {ABC}.
      names = (null != names) ? names : new String[0];

      return Stream.of(names).map( this::clean).collect(Collectors.toSet())
          .toArray(new String[0]);
    }

    private String clean( String name) {
      return name.replaceAll("\\.prd$", "");
    }

    @Override
    public int hashCode() {
      // Hashing follows the trigram, and equals compares these hashes, so two wrappers of records
      // with the same product name count as equal.
      return trigram().hashCode();
    }

    @Override
    public boolean equals( Object o) {

      return o instanceof PackagingProduct && o.hashCode() == hashCode();
    }

    public String[] prereqs() {

      // Each prerequisite entry goes through the name cleaning and the results are flattened into
      // one array; duplicates across entries are not merged.
      return waProdData.getPrerequisites()
          .stream()
          .map( this::clean)
          .flatMap( Stream::of)
          .toArray(String[]::new);
    }
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(PackagingRepository.class);

  /**
   * Filled on the first getProducts call and never refreshed; getProduct reads it directly.
   */
  private Map<Product, Product> products;
  private Context context;
  private MQLDriverV2 driver;
  private IWACheckPackaging waCheckPackaging = new WACheckPackagingImpl();

  /**
   * Builds its own MQL driver from the context; the no-argument constructor leaves both null, so
   * driver() must be called before any MQL lookup.
   */
  public PackagingRepository( Context context) {
    this();
    this.context = context;
    driver = new MQLDriverV2(this.context);
  }

  public PackagingRepository() {

  }

  private Map<Product, Product> getPackaging() throws IOException, MatrixException {
    // Each row is converted, products marked INFSTOP_TP or INFSYS_TP are dropped, and each Product
    // is keyed by itself; Collectors.toMap throws IllegalStateException if two rows give equal
    // keys.
    return MQLQueryFactory.mql().list("product", "*").where(MQLQueryFactory.is("userexperience")).select(
        "title", "richclient", "derivative", "dependency").tcl().execute(driver).stream()
        .map( this::toProduct)
        .filter(this::notStop)
        .filter(this::notSystem)
        .collect(Collectors.toMap(product -> product, product -> product));
  }

  private Product toProduct( MQLObjectV2 object) {
    Product product = new Product(object.name());

    if (object.hasAttribute("richclient")) {
      // Case-insensitive, so TRUE or True also mark a rich client; any other text gives false.
      product.setRichClient("true".equals(object.attribute("richclient").toString().toLowerCase()));
    }
    if (object.hasAttribute("title")) {
      product.setTitle(object.attribute("title").toString());
    }
    if (object.hasAttribute("derivative")) {
      product.addDerivative(new HashSet<>(object.attribute("derivative")));
    }
    if (object.hasAttribute("dependency")) {
      product.addDependency(new HashSet<>(object.attribute("dependency")));

    }
    // INFORPQ_TP list disjunction of dependencies
    if (product.getDerivative().contains("INFORPQ_TP")) {
      // This check runs after the derivative values were added, so a product listing INFORPQ_TP
      // gets a disjunction prerequisite rule.
      product.setPrereq(ProductDependency.disjunction());
    }
    return product;
  }

  @Override
  public boolean isPlatform( String product) throws IOException, MatrixException {
    Optional<Product> fetchProduct = fetchProduct(product);
    // Unknown products, including those filtered out while loading, report false rather than
    // failing.
    return fetchProduct.isPresent() && isPlatform(fetchProduct.get());
  }

  private boolean isPlatform( Product product) {
    return product.getDerivative().contains("X3DPLTF_AP");
  }

  private boolean notStop( Product product) {

    return !product.getDerivative().contains("INFSTOP_TP");
  }

  private boolean notSystem( Product product) {
    return !product.getDerivative().contains("INFSYS_TP");
  }

  public static boolean isIndustryUser( Product product) {
    return product.getDerivative().contains("INFPACK_TP");
  }



  @Override
  public PackagingRepository driver( MQLDriverV2 driver) {
    this.driver = driver;
    return this;
  }

  @Override
  public Map<Product, Product> getProducts() throws IOException, MatrixException {
    if (products == null) {
      products = getPackaging();
    }

    return products;
  }

  @Override
  public Set<Product> getRolesFrom( String product)
      throws IOException, MatrixException {
    // An unknown product gives a new empty set; calling fetchProduct first also loads the map that
    // getProduct reads.
    return fetchProduct(product).map( this::getRolesFrom).orElse(new HashSet<>());
  }

  private Set<Product> getRolesFrom( Product product) {
    Set<Product> rolesFrom = new HashSet<>();

    // Only products carrying INFPACK_TP have roles; others give an empty set.
    if (isIndustryUser(product)) {
      rolesFrom.addAll(getIndustryRoles(product));
    }
    return rolesFrom;
  }

  private Set<Product> getIndustryRoles( Product product) {
    // Each derivative name is looked up in the loaded map, and names with no matching product are
    // skipped.
    return product.getDerivative().stream().map(this::getProduct).filter(Optional::isPresent).map(
        Optional::get).collect(Collectors.toSet());
  }

  private Optional<Product> getProduct( String trigram) {
    // Needs the map already loaded by getProducts; otherwise products is null and the lookup
    // throws NullPointerException.
    return Optional.ofNullable(products.get(new Product(trigram)));
  }

  @Override
  public Optional<Product> fetchProduct( String product)
      throws IOException, MatrixException {
    return Optional.ofNullable(getProducts().get(new Product(product)));
  }

  @Override
  public PackagingProduct product( String product) {
    final PCS pcs = new PCS("product");
    pcs.comment(product);

    pcs.lap("waCheckPackaging-getProductInfo-ready");
    final WAProdStatus prodinfo = waCheckPackaging.getProductInfo(product);
    pcs.lap("waCheckPackaging-getProductInfo-done");

    // A non-zero return code is logged with its message and null is returned, so callers must
    // check for null; timings are logged only on success.
    if (prodinfo.getRc() != 0) {
      LOGGER.error("fetch product {} failed: {}", product, WALicenser.getErrorMsg(prodinfo.getRc()));
      return null;
    }

    pcs.log();
    return new PackagingProduct(prodinfo.getProduct());
  }

  /**
   * return all user experiences
   *
   * @return
   */
  public Stream<PackagingProduct> packaging() {
    final PCS pcs = new PCS("packaging");

    pcs.lap("waCheckPackaging-getUserExperiencesList-ready");
    final WAProdListStatus userExperiencesListStatus = waCheckPackaging.getUserExperiencesList();
    pcs.lap("waCheckPackaging-getUserExperiencesList-done");

    if (userExperiencesListStatus.getRc() == 0) {

      pcs.lap("result-begin");
      if (LOGGER.isTraceEnabled()) {
        Stream.of(userExperiencesListStatus.getProducts()).forEach( data -> {
          LOGGER.trace("name {} apps {}", data.getProductName(), data.getAuthorizedApps(true));
        });
      }

      // The mapping is lazy and runs when the caller consumes the stream.
      final Stream<PackagingProduct> result = Stream.of(userExperiencesListStatus.getProducts()).map(
          PackagingProduct::new);

      pcs.lap("result-done");
      pcs.log();
      return result;
    }
    else {
      // A failed list call is logged and gives an empty stream, whereas product() returns null on
      // failure.
      LOGGER.error("fetch Authorized failed : {}",
          WALicenser.getErrorMsg(userExperiencesListStatus.getRc()));
      return Stream.empty();
    }
  }

  @Override
  public IPackagingRepository packaging( IWACheckPackaging waCheckPackaging) {
    this.waCheckPackaging = waCheckPackaging;
    return this;
  }

}
