/*
 * Holds an admin product's client flags, title, tooltip, name sets and prerequisite expression,
 * and moves them to and from the server through MQL. create and createRole send add statements
 * that differ only in the app() flag, then expire the cached "prerequisite" product data; update
 * sends only the title. fetch lists the product by name, parses the rows with MQLParserProduct and
 * merges the first result into this object through hydrate. The title is stored without line
 * breaks and loses a leading dash-separated prefix on first read. Equality and hashing depend only
 * on the name.
 */
package com.lanvebex.i3dx.appsmodel.matrix.admin;

import com.lanvebex.i3dx.appsmodel.cache.Cache;
import com.lanvebex.i3dx.appsmodel.matrix.AdminObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.util.ProductDependency;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLSelect;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserProduct;
import com.lanvebex.i3dx.appsmodel.repository.CacheManager;
import com.lanvebex.i3dx.appsmodel.repository.CacheManagerRepository;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.calnera.apps.domain.util.FrameworkException;

import java.io.Reader;
import java.util.HashSet;
import java.util.Objects;

import matrix.util.MatrixException;

import org.slf4j.LoggerFactory;

public class Product extends AdminObject {

    /**
     * Only stored and returned here; no statement, fetch, hydrate or dump in this class touches
     * it.
     */
    private String serverPart;

    public String getServerPart() {
        return this.serverPart;
    }

    public void setServerPart(String serverPart) {
        this.serverPart = serverPart;
    }

	private boolean dynamic;
    private boolean app;
    private boolean richclient;
    private boolean webclient;
    private boolean technical;
    private boolean addon;
    private boolean userexperience;
    private String title;
    /**
     * Once true, dashTrimTitle returns at once. It is set by the first getTitle on a non-empty
     * title, by bypassDashTrimTitle, or copied in hydrate. setTitle does not reset it, so a title
     * set after it turns true is returned untrimmed.
     */
    private boolean titleDashTrimmed;
    private String tooltip;
    /**
     * The getters return these live sets, so a caller's changes to them alter this product
     * directly.
     */
    private final java.util.Set<String> derivative;
    private final java.util.Set<String> derivativeRichPart;

    private final java.util.Set<String> dependency;
    private final java.util.Set<String> includedin;

    /**
     * dump calls toString on it, so it must be non-null when dumping; the constructor starts it as
     * ProductDependency.conjunction().
     */
    private ProductDependency prereq;

    private boolean option;

    private boolean hidden;

    /**
     * Used by create, createRole and update; fetch builds its own factory instead.
     */
    private static final MQLFactory F = new MQLFactory();

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public boolean isApp() {
        return app;
    }

    public void setApp(boolean app) {
        this.app = app;
    }

    public boolean isRichClient() {
        return richclient;
    }

    public void setRichClient(boolean richclient) {
        this.richclient = richclient;
    }

    public boolean isWebClient() {
        return webclient;
    }

    public void setWebClient(boolean webclient) {
        this.webclient = webclient;
    }

    public boolean isTechnical() {
        return technical;
    }

    public void setTechnical(boolean technical) {
        this.technical = technical;
    }

    public boolean isAddon() {
        return addon;
    }

    public void setAddon(boolean addon) {
        this.addon = addon;
    }

    public boolean isUserexperience() {
        return userexperience;
    }

    public void setUserexperience(boolean userexperience) {
        this.userexperience = userexperience;
    }

    public String getTitle() {
        // Reading trims the stored field in place, so the first call changes what title holds from
        // then on.
        dashTrimTitle();
        return title;
    }

    public void setTitle(String title) {
        // Drops every CRLF, LFCR, LF or CR sequence without inserting a space, so "Part\r\nDesign"
        // becomes "PartDesign"; null is stored as null.
        if (title != null)
            title = title.replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)", ""); // remove line breaks

        this.title = title;
    }

    /**
     * For non-dynamic products, strips everything up to and including the first dash, then trims
     * and marks the title done. For example, "ABC - Part Design" gives " Part Design" and then
     * "Part Design", while a dynamic product only loses outer whitespace. A null or empty title
     * returns before the flag is set, so a title set later is still trimmed on its first read.
     */
    private void dashTrimTitle() {
        if (titleDashTrimmed)
            return;

        if (title == null || title.isEmpty())
            return;

        if (!dynamic && title.contains("-")) {
            // Only the first dash counts: "A-B-C" becomes "B-C".
            title = title.substring(title.indexOf("-") + 1, title.length()).trim();
        }
        title = title.trim();

        titleDashTrimmed = true;
    }

    /**
     * Marks the title as already trimmed, so the part before the first dash is kept.
     */
    public void bypassDashTrimTitle() {
        titleDashTrimmed = true;
    }

    /**
     * Reads the raw field rather than getTitle, so it does not trigger trimming; for a non-dynamic
     * product, a title of "X-" counts as present even though it trims to an empty string.
     */
    public boolean hasTitle() {
        return title != null && !title.isEmpty();
    }

    public String getTooltip() {
        // The fallback is the stored title field, which is trimmed only if getTitle has already
        // run.
        return (tooltip == null || tooltip.isEmpty()) ? title : tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public java.util.Set<String> getDerivative() {
        return derivative;
    }

    public void addDerivative(String name) {
        this.derivative.add(name);
    }

    public void addDerivative(java.util.Set<String> names) {
        // Merges into the existing set; the HashSet drops duplicates, and a null argument throws
        // NullPointerException.
        this.derivative.addAll(names);
    }

    public java.util.Set<String> getDerivativeRichPart() {
        return derivativeRichPart;
    }

    public void addDerivativeRichPart(String name) {
        this.derivativeRichPart.add(name);
    }

    public void addDerivativeRichPart(java.util.Set<String> names) {
        this.derivativeRichPart.addAll(names);
    }

    public java.util.Set<String> getDependency() {
        return dependency;
    }

    public void addDependency(String name) {
        this.dependency.add(name);
    }

    public void addDependency(java.util.Set<String> names) {
        this.dependency.addAll(names);
    }

    public java.util.Set<String> getIncludedin() {
        return includedin;
    }

    public void addIncludedin(String name) {
        this.includedin.add(name);
    }

    public void addIncludedin(java.util.Set<String> names) {
        this.includedin.addAll(names);
    }

    public ProductDependency getPrereq() {
        return prereq;
    }

    public void setPrereq(ProductDependency prereq) {
        this.prereq = prereq;
    }

    /**
     * Starts with every flag false and an empty title and tooltip, so hasTitle fails and create or
     * update throw until a title is set.
     */
    public Product(String name) {
        super("product");
        this.setName(name);

        this.dynamic = false;
        this.app = false;
        this.richclient = false;
        this.webclient = false;
        this.technical = false;
        this.addon = false;
        this.userexperience = false;
        this.title = "";
        this.titleDashTrimmed =false;
        this.tooltip = "";
        this.derivative = new HashSet<>();
        this.derivativeRichPart = new HashSet<>();
        this.dependency = new HashSet<>();
        this.includedin = new HashSet<>();
        this.prereq = ProductDependency.conjunction();

        this.option = false;
    }

    public void create(Matrix matrix) throws MQLException, FrameworkException {

        if (!this.hasName())
            throw new MQLException("Impossible to create admin product without name");

        if (!this.hasTitle())
            throw new MQLException("Impossible to create admin product without title");

        // Sends the title field as stored, which is the dash-trimmed form only if getTitle ran
        // before.
        final MQLStatement statement = F.add().product(this.getName()).app().title(this.title).build();
        try {
            matrix.pushContext();
            MQLCommand.executeBool(matrix.getContext(), statement);
            
            // Reached only when the add did not throw; the "prerequisite" cache tagged PRODUCT is
            // expired while the pushed context is still active.
            final CacheManager cacheManager = FactoryRepository.getInstance()
                    .getCacheManagerRepository(matrix)
                    .getCacheManager("prerequisite", CacheManagerRepository.CacheTag.PRODUCT);
            Cache.named.expire(matrix, cacheManager);

        } catch (MatrixException e) {
            LoggerFactory.getLogger(Product.class).error(e.getMessage(), e);
            throw new MQLException("Impossible to create admin product", e);

        } finally {
            matrix.popContext();
        }
    }

    /**
     * Same as create but without app(), with the same checks, cache expiry and error messages.
     */
    public void createRole(Matrix matrix) throws MQLException, FrameworkException {

        if (!this.hasName())
            throw new MQLException("Impossible to create admin product without name");

        if (!this.hasTitle())
            throw new MQLException("Impossible to create admin product without title");

        final MQLStatement statement = F.add().product(this.getName()).title(this.title).build();
        try {
            matrix.pushContext();
            MQLCommand.executeBool(matrix.getContext(), statement);
            
            final CacheManager cacheManager = FactoryRepository.getInstance()
                    .getCacheManagerRepository(matrix)
                    .getCacheManager("prerequisite", CacheManagerRepository.CacheTag.PRODUCT);
            Cache.named.expire(matrix, cacheManager);

        } catch (MatrixException e) {
            LoggerFactory.getLogger(Product.class).error(e.getMessage(), e);
            throw new MQLException("Impossible to create admin product", e);

        } finally {
            matrix.popContext();
        }
    }

    /**
     * Sends only the title; flags, name sets and prerequisites are not written, and unlike the
     * create methods no cache is expired.
     */
    public void update(Matrix matrix) throws MQLException, FrameworkException {

        if (!this.hasName())
            throw new MQLException("Impossible to update admin product without name");

        if (!this.hasTitle())
            throw new MQLException("Impossible to update admin product without title");

        final MQLStatement statement = F.modify().product(getName()).title(title).build();
        try {
            matrix.pushContext();
            MQLCommand.executeBool(matrix.getContext(), statement);

        } catch (MatrixException e) {
            LoggerFactory.getLogger(Product.class).error(e.getMessage(), e);
            throw new MQLException("Impossible to update admin product", e);

        } finally {
            matrix.popContext();
        }
    }

    /**
     * Calling product.getTitle() first trims the source's title and sets its flag, so the copied
     * flag is true whenever the source title is non-empty. An empty source tooltip comes back as
     * the source title. Name sets are merged into the existing ones rather than replaced, and
     * prereq is shared by reference. Only the app, dynamic and richclient flags are copied; the
     * other flags keep their current values.
     */
    public void hydrate(Product product) {
        super.hydrate(product);

        this.setTitle(product.getTitle());
        this.titleDashTrimmed = product.titleDashTrimmed;
        this.setTooltip(product.getTooltip());
        this.setApp(product.isApp());
        this.setDynamic(product.isDynamic());
        this.setRichClient(product.isRichClient());
        this.addDerivative(product.getDerivative());
        this.addDependency(product.getDependency());
        this.addIncludedin(product.getIncludedin());
        this.setPrereq(product.getPrereq());
    }

    public void fetch(Matrix matrix) throws MatrixException, MQLException {
        this.fetch(matrix, false, false);
    }

    /**
     * Requires a name. Selects the eight base fields, plus derivative and dependency when asked,
     * and merges the first matching product into this one. It runs in the current context without
     * push or pop, and a MatrixException from executing the statement propagates as is instead of
     * becoming MQLException.
     */
    public void fetch(Matrix matrix, boolean withDerivative, boolean withDependency) throws MatrixException, MQLException {

        if (!this.hasName())
            throw new MQLException("Impossible to fetch admin product without name");

        MQLFactory factory = new MQLFactory();

        final MQLSelect select = factory.select()
                .add("title")
                .add("app")
                .add("dynamic")
                .add("richclient")
                .add("webclient")
                .add("technical")
                .add("addon")
                .add("userexperience");

        if (withDerivative)
            select.add("derivative");

        if (withDependency)
            select.add("dependency");

        final MQLStatement statement = factory.list()
                .product()
                .pattern(this.getName())
                .select(select)
                .build();

        final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);

        final MQLParserProduct parser = new MQLParserProduct();
        parser.parse(reader);

        // only the first matching product is used
        for (final Product product : parser.getResult()) {
            // Name sets already on this object are kept, and the fetched ones are added to them.
            this.hydrate(product);
            return;
        }

        // Reached only when the parser returns no product for the name.
        throw new MQLException("Unable to fetch admin product " + this.getName());
    }

    @Override
    public String dump() {
        // Omits serverPart, derivativeRichPart, option and hidden, and prints the raw title field,
        // so dumping never triggers trimming.
        final StringBuilder builder = new StringBuilder();
        builder.append("Product{\n");
        builder.append(super.dump()).append("\n");
        builder.append("dynamic          = ").append(this.dynamic).append("\n");
        builder.append("app              = ").append(this.app).append("\n");
        builder.append("richclient       = ").append(this.richclient).append("\n");
        builder.append("webclient        = ").append(this.webclient).append("\n");
        builder.append("technical        = ").append(this.technical).append("\n");
        builder.append("addon            = ").append(this.addon).append("\n");
        builder.append("userexperience   = ").append(this.userexperience).append("\n");
        builder.append("title            = ").append(this.title).append("\n");
        builder.append("titleDashTrimmed = ").append(this.titleDashTrimmed).append("\n");
        builder.append("tooltip          = ").append(this.tooltip).append("\n");
        builder.append("derivative       = ").append(Util.dump(this.derivative)).append("\n");
        builder.append("dependency       = ").append(Util.dump(this.dependency)).append("\n");
        builder.append("includedin       = ").append(Util.dump(this.includedin)).append("\n");
        builder.append("prerequisite     = ").append(this.prereq.toString()).append("\n");
        builder.append("}");

        return builder.toString();
    }

    @Override
    public int hashCode() {
        // Uses only the name, matching equals; a null name gives 61 * 3 + 0 = 183.
        return 61 * 3 + Objects.hashCode(this.getName());
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        // Requires the exact same class, so a subclass instance never equals a Product with the
        // same name.
        if (this.getClass() != o.getClass())
            return false;

        final Product product = (Product) o;
        return Objects.equals(this.getName(), product.getName());
    }

    public boolean isOption() {
        return option;
    }

    public void option(boolean option) {
        this.option = option;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void hide(boolean hidden) {
        this.hidden = hidden;
    }
}
