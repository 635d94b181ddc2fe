/*
 * Builds a read-only tree from an XML stream with an XmlPullParser, optionally dropping namespace
 * prefixes from element and attribute names, and answers lookups by name paths. The constructor
 * skips to the first start tag and hands the parser to XmlParser.parseElement, which recurses once
 * per nested element; each XmlElement keeps its name, last text run, attributes and children. Path
 * queries start at the root: the first segment must equal the root's name and each later segment
 * selects among children. findFrom returns the first depth-first match, while collectAllFrom
 * gathers every sibling matching the last segment.
 */
package com.elnerel.Xplorf.utils;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class XmlDocument {
	public static final XmlParser Companion = new XmlParser(null);
	private final XmlElement root;
	private static final XmlPullParserFactory factory;

	static {
		// One shared factory serves every document; a failure to create it is rethrown unchecked
		// from class initialisation.
		try {
			factory = XmlPullParserFactory.newInstance();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public XmlDocument(InputStream is, String charset, boolean strip_ns) throws XmlPullParserException, IOException {
		XmlPullParser p = factory.newPullParser();
		p.setInput(is, charset);
		XmlElement r = null;
		// Events before the first start tag, such as the prolog or comments, are skipped. A
		// document without any element leaves root null, and find and findAll then return null and
		// an empty list.
		for(int t = p.getEventType(); t != XmlPullParser.END_DOCUMENT; t = p.next()) {
			if (t == XmlPullParser.START_TAG) {
				r = XmlParser.parse(Companion, p, strip_ns);
				break;
			}
		}
		root = r;
	}

	public XmlDocument(InputStream is, String charset, boolean strip_ns, int mask, DefaultConstructorMarker marker) throws XmlPullParserException, IOException {
		// Bit 4 of mask forces strip_ns to false, whatever was passed.
		this(is, charset, (mask & 4) != 0 ? false : strip_ns);
	}

	public final XmlElement find(String path) {
		XmlElement r = root;
		return r != null ? r.matchFrom(StringsKt.split(path, (char[]) new char[0], false, 0), 0) : null;
	}

	public final List<XmlElement> findAll(String path) {
		List<XmlElement> list;
		XmlElement r = root;

		// A root mismatch or no match yields null from collectFrom, which becomes an empty list;
		// for example "a/b" on root a returns every child named b.
		return (r == null || (list = r.collectFrom(StringsKt.split(path, (char[]) new char[]{'/'}, false, 0), 0)) == null)
				? CollectionsKt.emptyList()
				: list;
	}

	public final XmlElement getRoot() {
		return root;
	}

	@Override
	public String toString() {
		return String.valueOf(root);
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static final class XmlLookupException extends Exception {
		public XmlLookupException(String s) {
			super(s);
		}
	}

	public static final class XmlElement {
		private final XmlAttribute[] attributes;
		private final List<XmlElement> children;
		private final String name;
		private final String text;

		public static final class XmlAttribute {
			private String name;
			private String value;

			public XmlAttribute(String n, String v) {
				this.name = n;
				this.value = v;
			}

			public final String getName() {
				return this.name;
			}

			public final String getValue() {
				return this.value;
			}

			@Override
			public String toString() {
				return this.name + '=' + this.value;
			}
		}

		public XmlElement(String name, String text, XmlAttribute[] attrs, List<XmlElement> children) {
			this.name = name;
			this.text = text;
			this.attributes = attrs;
			this.children = children;
		}

		/**
		 * start indexes the next segment to match below this element, and once it reaches
		 * path.size() this element is the answer. For [a, b, c] from root a, matchFrom matches a,
		 * then this searches children for b and b's children for c.
		 */
		private final XmlElement findFrom(List<String> path, int start) {
			Iterator it;
			if (start == path.size()) {
				return this;
			}
			List list = this.children;
			if (list == null) {
				it = null;
			} else {
				it = list.iterator();
			}
			if (it == null) {
				return null;
			}
			while (it.hasNext()) {
				XmlElement c = (XmlElement) it.next();
				XmlElement r = c.matchFrom(path, start);
				if (r != null) {
					return r;
				}
			}
			return null;
		}

		private final List<XmlElement> collectAllFrom(List<String> path, int start) {
			List list = this.children;
			List list2 = null;
			if (list != null) {
				// only the last path segment collects matching children
				String f = start == CollectionsKt.getLastIndex(path) ? (String) path.get(start) : null;
				Iterator it = list.iterator();
				while (it.hasNext()) {
					Object e = it.next();
					XmlElement c = (XmlElement) e;
					if (f == null) {
						List<XmlElement> r = c.collectFrom(path, start);
						if (r != null) {
							return r;
						}
					} else if (Intrinsics.areEqual(c.name, f)) {
						if (list2 == null) {
							list2 = new ArrayList(this.children.size());
						}
						list2.add(e);
					}
				}
			}

			return list2;
		}

		public final String getAttribute(String name) {
			XmlAttribute[] attributes = this.attributes;
			if (attributes == null) {
				return null;
			}
			// The first attribute with that name wins; an element without attributes returns null.
			for (XmlAttribute attr : attributes) {
				if (Intrinsics.areEqual(attr.getName(), name)) {
					return attr.getValue();
				}
			}
			return null;
		}

		public final XmlElement findByPath(String path) {
			return findFrom(StringsKt.split(path, (char[]) new char[]{'/'}, false, 0), 0);
		}

		public final XmlElement matchFrom(List<String> path, int start) {
			return Intrinsics.areEqual((String) path.get(start), name) ? findFrom(path, start + 1) : null;
		}

		public final List<XmlElement> findAllByPath(String path) {
			return collectAllFrom(StringsKt.split(path, (char[]) new char[0], false, 0), 0);
		}

		/**
		 * When only this segment remains, the result is just this element in a list, e.g. path [a]
		 * on root a gives [a].
		 */
		public final List<XmlElement> collectFrom(List<String> path, int start) {
			if (!Intrinsics.areEqual((String) path.get(start), name)) {
				return null;
			}
			int start2 = start + 1;
			if (start2 == path.size()) {
				return CollectionsKt.listOf(this);
			}
			return collectAllFrom(path, start2);
		}

		public final String getAttributeOrThrow(String name) throws XmlLookupException {
			String s = getAttribute(name);
			if (s != null) {
				return s;
			}
			throw new XmlLookupException("XML attribute not found: " + name);
		}

		public final List<XmlElement> getChildren() {
			return children;
		}

		public final String getName() {
			return name;
		}

		public final XmlElement getChildOrThrow(String path) throws XmlLookupException {
			XmlElement e = findFrom(StringsKt.split(path, (char[]) new char[0], false, 0), 0);
			if (e != null) {
				return e;
			}
			throw new XmlLookupException("XML tag not found: " + path);
		}

		public final String getText() {
			return text;
		}

		@Override
		public String toString() {
			String str = name;
			XmlAttribute[] xmlAttributeArr = attributes;
			if (xmlAttributeArr != null) {
				// Produces e.g. item <id=1, kind=x> [hello] (2 children), leaving out each part
				// that is null.
				String joined = ArraysKt.joinToString(xmlAttributeArr, ", ", "", "", -1, "...", null);
				str = str + " <" + joined + '>';
			}
			String str2 = text;
			if (str2 != null) {
				str = str + " [" + str2 + ']';
			}
			return (children == null)
					? str
					: str + " (" + children.size() + " children)";
		}
	}

	public static final class XmlParser {
		private XmlParser() {}

		public XmlParser(DefaultConstructorMarker marker) {
			this();
		}

		public static final XmlElement parse(XmlParser parser, XmlPullParser pullParser, boolean z) throws IOException, XmlPullParserException {
			return parser.parseElement(pullParser, z);
		}

		private final String stripPrefix(String name, boolean strip) {
			if (!strip) {
				return name;
			}
			// Keeps the text after the first colon, so ns:tag becomes tag, and a name without a
			// colon comes back unchanged.
			return name != null ? StringsKt.substringAfter(name, ':', name) : null;
		}

		/**
		 * Must be called with the parser on a START_TAG, since attributes are read before
		 * advancing. Nested start tags recurse and consume their own end tags, so the loop stops
		 * at this element's END_TAG. Text keeps only the last TEXT event, so for x<b/>y the text
		 * is y.
		 */
		private final XmlElement parseElement(XmlPullParser p, boolean strip_ns) throws IOException, XmlPullParserException {
			String text = null;
			List<XmlElement> children = null;
			int attrCount = p.getAttributeCount();
			XmlElement.XmlAttribute[] attrs = null;
			if (attrCount > 0) {
				attrs = new XmlElement.XmlAttribute[attrCount];
				int i = 0;
				while (i < attrCount) {
					String name = stripPrefix(p.getAttributeName(i), strip_ns);
					int i2 = i + 1;
					attrs[i] = new XmlElement.XmlAttribute(name, p.getAttributeValue(i));
					i = i2;
				}
			}

			p.next();
			for (int t = p.getEventType(); t != XmlPullParser.END_DOCUMENT && t != XmlPullParser.END_TAG; t = p.next()) {
				if (t == XmlPullParser.TEXT) {
					text = p.getText();
				} else if (t == XmlPullParser.START_TAG) {
					XmlElement c = parseElement(p, strip_ns);
					if (children == null) {
						children = new ArrayList();
					}
					children.add(c);
				}
			}
			// The name is read at the END_TAG; if input ends early it is null and becomes an empty
			// string.
			String s = stripPrefix(p.getName(), strip_ns);
			if (s == null) {
				s = "";
			}
			return new XmlElement(s, text, attrs, children);
		}
	}
}
