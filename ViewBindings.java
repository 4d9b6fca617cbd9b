/*
 * Generates a Java view-binding class for every layout XML file whose root is not merge. It first
 * scans Kotlin and Java sources for qualified references to classes ending in Binding, to learn
 * which packages each binding must be written into. Then it parses each layout and writes one
 * class per layout and package pair. main fills the shared layouts map before any write call,
 * because write consults that map to resolve include tags. A work queue carries layout and package
 * pairs, write pushes each included layout onto it, and a set of written pairs stops repeats and
 * include cycles.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ViewBindings {
    /**
     * Positional slots are 1 package, 2 binding class name, 3 root view type, 4 field
     * declarations, 5 constructor assignments and 6 the layout name in the R.layout reference.
     * inflate always inflates without attaching and then calls addView itself, so parent must be
     * non-null when attach is true.
     */
    static final String TEMPLATE = """
        package %1$s;

        import android.view.*;

        public final class %2$s {
            private final %3$s rootView;
        %4$s
            private %2$s(View rootView) {
                this.rootView = (%3$s) rootView;
        %5$s    }
            public %3$s getRoot() { return rootView; }
            public static %2$s bind(View view) { return new %2$s(view); }
            public static %2$s inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }
            public static %2$s inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
                View view = inflater.inflate(ru.obterel.android.R.layout.%6$s, parent, false);
                if (attach) parent.addView(view);
                return bind(view);
            }
            private static <T extends View> T find(View root, int id, String name) {
                T view = root.findViewById(id);
                if (view == null) throw new NullPointerException("Missing required view with ID: " + name);
                return view;
            }
        }
        """;

    /**
     * Maps each layout file name without .xml to its root element, sorted by name. main fills it
     * and write reads it to decide whether an include target has a binding.
     */
    static final Map<String, Element> layouts = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        Map<String, Set<String>> packages = new HashMap<>();
        // Captures a dotted package whose last segment starts lowercase, then a capitalised class
        // ending in Binding; databinding.ItemStoryBinding yields package databinding and class
        // ItemStoryBinding. Unqualified uses are not matched.
        Pattern reference = Pattern.compile("\\b((?:[A-Za-z]\\w*\\.)*[a-z]\\w*)\\.([A-Z]\\w*Binding)\\b");
        // args[0] is the source root; for each .kt or .java file, every binding class found
        // records the package it was referenced through.
        for (Path source : (Iterable<Path>) Files.walk(Path.of(args[0])).filter(p -> p.toString().matches(".*\\.(kt|java)"))::iterator) {
            Matcher m = reference.matcher(Files.readString(source));
            while (m.find()) packages.computeIfAbsent(m.group(2), k -> new TreeSet<>()).add(m.group(1));
        }
        // Namespace awareness lets getAttributeNS in write read android:id by its namespace URI.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // args[1] is the layout directory and every file in it is parsed as XML; merge-rooted
        // layouts are left out, so includes pointing at them are skipped later.
        for (File file : new File(args[1]).listFiles()) {
            Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
            if (!root.getTagName().equals("merge")) layouts.put(file.getName().replace(".xml", ""), root);
        }
        Deque<String[]> queue = new ArrayDeque<>();
        // A layout never referenced in the sources still gets one binding in the default package,
        // and one referenced through two packages is queued twice.
        for (String layout : layouts.keySet())
            for (String pkg : packages.getOrDefault(bindingName(layout), Set.of("ru.obterel.android.databinding")))
                queue.add(new String[]{layout, pkg});
        Set<String> written = new HashSet<>();
        // The key joins layout and package with a space, so each layout is written once per
        // package and repeats queued by includes are dropped.
        while (!queue.isEmpty()) {
            String[] next = queue.poll();
            if (written.add(next[0] + " " + next[1])) write(next[0], next[1], layouts.get(next[0]), args[2], queue);
        }
    }

    /**
     * Splits on underscores and capitalises each part, keeping the first part unchanged when upper
     * is false; item_current_order gives itemCurrentOrder, or ItemCurrentOrder with upper true.
     */
    static String camel(String name, boolean upper) {
        StringBuilder out = new StringBuilder();
        for (String part : name.split("_"))
            out.append(out.length() == 0 && !upper ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        return out.toString();
    }

    static String bindingName(String layout) {
        return camel(layout, true) + "Binding";
    }

    /**
     * A dotted tag is already qualified; four core classes map to android.view, WebView to
     * android.webkit, and any other bare tag to android.widget, so TextView becomes
     * android.widget.TextView.
     */
    static String viewType(String tag) {
        if (tag.contains(".")) return tag;
        if (Set.of("View", "ViewStub", "SurfaceView", "TextureView").contains(tag)) return "android.view." + tag;
        return tag.equals("WebView") ? "android.webkit.WebView" : "android.widget." + tag;
    }

    static void write(String layout, String pkg, Element root, String out, Deque<String[]> queue) throws Exception {
        StringBuilder fields = new StringBuilder(), lookups = new StringBuilder();
        Set<String> names = new HashSet<>();
        // Returns every element in document order with the root first, so the root gets its field
        // before any child.
        NodeList elements = root.getOwnerDocument().getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element view = (Element) elements.item(i);
            // Strips @+id/ or @id/; ids in another namespace such as @android:id/ keep a leading @
            // and are skipped below, as are elements with no id.
            String id = view.getAttributeNS("http://schemas.android.com/apk/res/android", "id").replaceFirst("^@\\+?id/", "");
            String field = camel(id, false), type = viewType(view.getTagName());
            // A camel-case name already used is skipped, so only the first view producing that
            // name gets a field.
            if (id.isEmpty() || id.startsWith("@") || !names.add(field)) continue;
            String lookup = "find(rootView, ru.obterel.android.R.id." + id + ", \"" + id + "\")";
            // An include becomes a field of the included layout's binding type, bound to the view
            // found by the include's id. The included layout is queued for the same package, so
            // its class is generated beside this one. Includes of merge or unknown layouts get no
            // field.
            if (view.getTagName().equals("include")) {
                String included = view.getAttribute("layout").replace("@layout/", "");
                if (!layouts.containsKey(included)) continue;
                type = bindingName(included);
                lookup = type + ".bind(" + lookup + ")";
                queue.add(new String[]{included, pkg});
            }
            // The root is not looked up by id; its field is the constructor's rootView cast to its
            // type.
            if (view == root) lookup = "(" + type + ") rootView";
            fields.append("    public final ").append(type).append(' ').append(field).append(";\n");
            lookups.append("        ").append(field).append(" = ").append(lookup).append(";\n");
        }
        // args[2] is the output root, and the package becomes the directory path, for example
        // databinding/ItemStoryBinding.java.
        Path file = Path.of(out, pkg.replace('.', '/'), bindingName(layout) + ".java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, TEMPLATE.formatted(pkg, bindingName(layout), viewType(root.getTagName()), fields, lookups, layout));
    }
}
