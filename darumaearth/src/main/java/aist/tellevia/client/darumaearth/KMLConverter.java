/*
 * Converts an XML stream of feature elements into a KML document by acting as its own SAX handler.
 * convert writes the KML header, and then the parser drives startElement, characters and
 * endElement. Those callbacks rebuild each element named featureName, with all its descendants, as
 * a small DOM tree on nodeStack. When that element closes, processToKML finds its position and
 * timestamp by XPath, turns its attributes and leaf texts into an HTML table description, and can
 * fetch referenced images through a SOAP request. It then writes one or two Placemark elements
 * straight to the output stream, and convert writes the closing tags even when parsing fails. The
 * callbacks rely on doc, nodeStack, outStream and the image maps, which convert sets up before
 * parsing.
 */
package aist.tellevia.client.darumaearth;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * @fn public class KMLConverter extends DefaultHandler
 * @brief TelleVia(GMLもどき)
 *        ->KML(簡易版http://earth.google.com/kml/2.1仕様)への
 *        XMLドキュメントの変換機能
 * (KML... http://earth.google.com/kml/2.1)
 *
 */
public class KMLConverter extends DefaultHandler {
    /**
     * Opening kml tag that convert writes verbatim before any Placemark; the matching close tag is
     * written in convert's finally block.
     */
    public static final String KMLROOT_NODE_STR =
    "<kml xmlns='http://earth.google.com/kml/2.1'>";
    /**
     * Settings object fetched in the constructor; icon style, coordinate transform, XPaths,
     * directories and debug output are all read from it at the point of use.
     */
    private TelleviaEarthConfig conf;

    /**
     * @var private String featureName;
     * @brief 変換する要素名
     */
    private String featureName;    

    /**
     * @var private String locationXPath;
     * @brief 位置座標を表す要素へのXPath
     */
    private String locationXPath;

    /**
     * @var private MispRequestBuilder mispReqBuilder;
     * @brief リクエストドキュメントを組み立てるための
     *        オブジェクト
     */
    private MispRequestBuilder mispReqBuilder;

    /**
     * @var private DocumentBuilderFactory factory;
     * @brief ドキュメント処理のためのファクトリ
     */
    private DocumentBuilderFactory factory;

    /**
     * @var private DocumentBuilder builder;
     * @brief ドキュメント処理のためのビルダー
     */
    private DocumentBuilder builder;

    /**
     * @var private Document doc;
     * @brief パース処理対象のXMLドキュメント
     *
     * DOM形式
     */
    private Document doc;

    /**
     * @var private Node lastSibling;
     * @brief 最後に読み込んだノード
     */
    private Node lastSibling = null;

    /**
     * @var private Stack<Node> nodeStack;
     * @brief 作成途中のノードのスタック
     */
    private Stack<Node> nodeStack;

    /**
     * @var private TelleviaEarthlNamespaceContext nsContext;
     * @brief XPATH参照用の名前空間コンテキスト
     */
    private TelleviaEarthlNamespaceContext nsContext;
    /**
     * Prefix bindings reported by the SAX parser through startPrefixMapping. transformGeoNodes
     * hands them to GmlGeometry.scanGml so that geometry prefixes declared in the source resolve.
     * It is not reset in convert, while nsContext holds the configured prefix for XPath lookups.
     */
    private TelleviaEarthlNamespaceContext nsContextForSax;
    /**
     * @var private boolean inFeatureTagFlag;
     * @brief キーとなる要素(featurName)の内部を解析中かどうか
     */
    private boolean inFeatureTagFlag = false;

    /**
     * @var private FileOutputStream outStream
     * @brief 出力ストリーム
     */
    private FileOutputStream outStream;

    /**
     * @var private Node placemarkStyle;
     * @breif KMLファイルのPlacemarkのスタイルデータ
     */
    private Node placemarkStyle = null;

    /**
     * Namespace URI of the current feature element. Unprefixed descendants in this namespace are
     * created without one unless a prefix is configured.
     */
    private String defaultNsUri;

    /**
     * Maps each image id found by scanImageNode to the file name it is saved under. It is cleared
     * only at the start of convert, so ids from earlier features stay listed for later ones in the
     * same run.
     */
    private HashMap<String, String> imageFileNameList;
    /**
     * Image ids already handled by getImageData. A listed id makes getImageData return null, so an
     * image is requested and embedded once per run, in the first feature that reaches it, unless
     * getImageData throws before recording it.
     */
    private HashMap<String, String> imageFileCacheList;

    /**
     * startElement pushes the feature's Document and then one entry per element, and endElement
     * pops them in reverse, so the top is always the node new children attach to.
     */
    private void pushNode(Node newNode) {
        nodeStack.push(newNode);
    }

    private Node popNode() {
        return nodeStack.pop();
    }

    /**
     * @fn public void startDocument() throws SAXException
     * @brief SAXのhandlerとして利用する場合の実装
     */
    public void startDocument() throws SAXException {
    }

    /**
     * @fn public void endDocument() throws SAXException
     * @brief SAXのhandlerとして利用する場合の実装
     */
    public void endDocument() throws SAXException {
    }

    /**
     * @fn public void characters(char[] ch, int start, int length)
     * @brief SAXのhandlerとして利用する場合の実装
     *        子要素を持たないテクスト要素が現れた場合の処理
     * 
     * @param ch [in] 解析中の文字列
     * @param start [in] ch中の開始位置
     * @param length [in] 取り出し文字列長
     * @retval なし
     */
    public void characters(char[] ch, int start, int length) {
        // Text outside the feature element is ignored, because no DOM is being built then.
        if (inFeatureTagFlag) {
            if (length == 0) { return; }
            Node last = nodeStack.peek();
            // A DOM Document cannot take text children, so text that arrives while only the
            // Document is on the stack is dropped.
            if (last != doc) {
                String text = new String(ch, start, length);
                // A parser may split one text run over several characters calls, and appending to
                // the previous Text node keeps them as one node. lastSibling is reset by
                // startElement and endElement, so text on either side of a child element becomes
                // separate nodes: <a>x<b/>y</a> gives Text x, element b, Text y.
                if (lastSibling != null && lastSibling.getNodeType() == Node.TEXT_NODE) {
                    ((Text)lastSibling).appendData(text);
                }
                else {
                    lastSibling = last.appendChild(doc.createTextNode(text));
                }
            }
        }
    }

    /**
     * @fn public void startPrefixMapping(String prefix, String uri)
     * @brief SAXのhandlerとして利用する場合の実装
     *        XPATHの名前空間情報を登録する。
     * 
     * @param prefix [in] 名前空間プレフィックス
     * @param uri [in] 名前空間URI 
     */
    public void startPrefixMapping(String prefix, String uri) {
        // Prefixes are recorded even for elements outside any feature, so scanGml can later
        // resolve geometry prefixes declared anywhere earlier in the document.
        nsContextForSax.registerNamespace(prefix, uri);
    }

    /**
     * @fn public void startElement(String namespaceURI,
     * 					String sName,
     *					String qName,
     *					Attributes attrs)
     *        throws SAXException
     * @brief SAXのhandlerとして利用する場合の実装
     *        要素の解析処理の開始
     *
     * @param String namespaceURI 要素の名前空間
     * @param String sName 要素の階層構造を考慮しないローカル名
     * @param String qName 要素のqualified名前
     * @param Attributes attrs 要素のもつ属性リスト
     */
    public void startElement(String namespaceURI,
                             String sName, // simple name
                             String qName, // qualified name
                             Attributes attrs) throws SAXException {
        // The qualified name is compared with featureName, so featureName must carry the same
        // prefix the source uses; nc:Feature does not match an element written as Feature.
        String tagName = qName;
        String nsUri = namespaceURI;
        // 対象となる要素の開始処理を行っていなければ
        // 次のものが要素解析の開始となる
        if (!inFeatureTagFlag &&
            tagName.equals(featureName)) {
            // Only the outermost match starts a feature. A nested element with the same name, met
            // while the flag is set, is copied as an ordinary child.
            inFeatureTagFlag = true;
            // Each feature gets a fresh Document, so one feature's nodes never mix with the
            // previous one's, and the Placemark nodes built for it come from the same Document.
            doc = builder.newDocument();
            // 現在の要素のデフォルト名前空間を記録
            defaultNsUri = nsUri;
            // The Document sits at the bottom of the stack so the feature element itself is
            // appended to it; endElement pops both when the feature ends.
            pushNode(doc);
        }

        // 要素解析が始まっていたら、DOM構造を作成する
        if (inFeatureTagFlag) {
            Element elem = null;

            // 名前空間プレフィックス表記が指定されておらず、
            // かつ対象となる要素がデフォルト名前空間であれば
            // 名前空間を省略する
            if ((conf.prefixNs() != null && !conf.prefixNs().equals("")) ||
                !nsUri.equals(defaultNsUri) || tagName.indexOf(':') >= 0) {
                // Elements outside the feature's own namespace keep their namespace, and so do
                // prefixed ones such as gml:Point. Any configured prefix also keeps it on every
                // element.
                elem = doc.createElementNS(nsUri, tagName);
            } else  {
                elem = doc.createElementNS("", tagName);
            }

            // 属性をDOM構造に取り込む
            if (attrs != null) {
                for (int i = 0; i < attrs.getLength(); i++) {
                    String ns = attrs.getURI(i);
                    String qn = attrs.getQName(i);
                    // DOM rejects xmlns and xmlns:* attributes unless they carry the XMLNS
                    // namespace URI, so that URI is forced for namespace declarations.
                    if (qn.startsWith("xmlns:") || qn.equals("xmlns"))
                        ns = "http://www.w3.org/2000/xmlns/";
                    elem.setAttributeNS(ns, qn, attrs.getValue(i));
                }

                // The element is hung under the current stack top and then pushed, so its own
                // children and text attach to it until endElement pops it.
                Node last = nodeStack.peek();
                last.appendChild(elem);
                pushNode(elem);
            }
        }
        // Resetting here stops text that follows a start tag from merging into a text node that
        // came before it.
        lastSibling = null;
    }

    /**
     *
     * @fn public void endElement(String namespaceURI,
     * 				String sName,
     * 				String qName)
     *       throws SAXException
     * @brief 要素の終了処理
     *        要素の終了タグが現われたとき終了処理が
     *        実行される。
     *
     * @param String namespaceURI 要素の名前空間
     * @param String sName 要素の階層構造を考慮しないローカル名
     * @param String qName 要素のqualified名前
     */
    public void endElement(String namespaceURI,
                           String sName, // simple name
                           String qName)
        throws SAXException {
        // The flag is cleared before the second check, so the feature element is popped exactly
        // once and handed to processToKML; its Document below it is popped too.
        if (inFeatureTagFlag && qName.equals(featureName)) {
            // 対象となる要素に到達⇒処理するデータとしてセット
            inFeatureTagFlag = false;
            Node n = popNode();
            popNode();
            processToKML(n);
        }
        // Inside a feature, every other end tag pops the element its start tag pushed, which keeps
        // the stack aligned with the open elements.
        if (inFeatureTagFlag) {
            popNode();
        }
        lastSibling = null;
    }

    /**
     * Builds <tagName>value</tagName> in the current feature's Document. The overloads below
     * format numbers with Double.toString or Integer.toString, so 1.5 becomes 1.5 and 2 becomes 2.
     */
    private Node genSimpleNode(String tagName, String value) {
        Node node = doc.createElement(tagName);
        node.appendChild(doc.createTextNode(value));

        return node;
    }

    private Node genSimpleNode(String tagName, double value) {
        return genSimpleNode(tagName, Double.toString(value));
    }

    private Node genSimpleNode(String tagName, int value) {
        return genSimpleNode(tagName, Integer.toString(value));
    }

    /**
     * Builds a new Style element from config on each call, holding IconStyle with its Icon,
     * LabelStyle and LineStyle, and also stores it in placemarkStyle. Every Placemark needs its
     * own node because a DOM node can have only one parent.
     */
    private Node genPlaceMarkStyle() {
        Node nodeStyle = doc.createElement("Style");
        Node nodeIconStyle = doc.createElement("IconStyle");
        nodeIconStyle.appendChild(genSimpleNode("color", conf.iconColor()));
        nodeIconStyle.appendChild(genSimpleNode("scale", conf.iconScale()));
        Node nodeIcon = doc.createElement("Icon");
        nodeIcon.appendChild(genSimpleNode("href", conf.iconHref()));
        nodeIcon.appendChild(genSimpleNode("x", conf.iconX()));
        nodeIcon.appendChild(genSimpleNode("y", conf.iconY()));
        nodeIcon.appendChild(genSimpleNode("w", conf.iconW()));
        nodeIcon.appendChild(genSimpleNode("h", conf.iconH()));
        nodeIconStyle.appendChild(nodeIcon);
        nodeStyle.appendChild(nodeIconStyle);
        Node nodeLabelStyle = doc.createElement("LabelStyle");
        nodeLabelStyle.appendChild(genSimpleNode("color", conf.labelColor()));
        nodeLabelStyle.appendChild(genSimpleNode("scale", conf.labelScale()));
        nodeStyle.appendChild(nodeLabelStyle);
        Node nodeLineStyle = doc.createElement("LineStyle");
        nodeLineStyle.appendChild(genSimpleNode("color", conf.lineColor()));
        nodeLineStyle.appendChild(genSimpleNode("width", conf.lineWidth()));
        nodeStyle.appendChild(nodeLineStyle);
        placemarkStyle = nodeStyle;
        
        return placemarkStyle;
    }


    /**
     * Assembles a Placemark as name, optional TimeStamp, optional description, LookAt, Style and
     * geometry, and appends it to nodePlacemarkRoot, the fragment from transformGeoNodes. x and y
     * must already be converted longitude and latitude.
     */
    private Node genPlaceMarkBody(String name, double x, double y,
                                  Node geoNode, Node descNode, String timeStamp,
                                  Node nodePlacemarkRoot) {
        Node nodePlacemark = doc.createElement("Placemark");
        nodePlacemark.appendChild(genSimpleNode("name", name));

        // A TimeStamp is written only when it is enabled in config and the value is non-empty.
        if (conf.timestamp() && timeStamp != null && !timeStamp.equals("")) {
            // removing float body of second
            String kmlDateTime = timeStamp.replaceFirst("(:\\d{2})\\.\\d{3}", "$1");
            Node timestampNode = doc.createElement("TimeStamp");
            Element whenElem = doc.createElement("when");
            whenElem.setTextContent(kmlDateTime);
            timestampNode.appendChild(whenElem);
            nodePlacemark.appendChild(timestampNode);
        }

        // Only the point Placemark receives a description; the line and polygon callers pass null
        // for their own Placemark.
        if (descNode != null) {
            nodePlacemark.appendChild(descNode);
        }

        Node nodeLookAt = doc.createElement("LookAt");
        nodeLookAt.appendChild(genSimpleNode("longitude", x));
        nodeLookAt.appendChild(genSimpleNode("latitude", y));
        nodePlacemark.appendChild(nodeLookAt);

        nodePlacemark.appendChild(genPlaceMarkStyle());

        // geoNode is appended as it is, so each geometry node must be built fresh for this
        // Placemark.
        nodePlacemark.appendChild(geoNode);

        nodePlacemarkRoot.appendChild(nodePlacemark);
        return nodePlacemark;
    }

    // <table>要素に追加する行を作成
    private Node genDescTableRow(String label, String value) {
        // Returns a TR with a label cell and a value cell. Both are set as text, so markup
        // characters in values are escaped when the table is serialized.
        Node row = doc.createElement("TR");
        Node labelNode = doc.createElement("TD");
        labelNode.setTextContent(label);
        Node valueNode = doc.createElement("TD");
        valueNode.setTextContent(value);
        row.appendChild(labelNode);
        row.appendChild(valueNode);
        return row;
    }

    /**
     *
     * @brief バランスHTMLタグ構造である<table>要素のbody部分を作成する。
     * @param featureNode 現時点で解析の終わったgml:featureMember要素
     * @param xpath 現時点の、gml:featureMemberからのXPATH
     * @param descTableNode 行を追加する<table>要素
     */
    private void getDescTableBody(Node featureNode, String xpath, Node descTableNode) {
        // Each attribute gives a row labelled with the path, @ and the attribute's qualified name;
        // an id attribute on the feature itself gives ./@id.
        NamedNodeMap attrMapList = featureNode.getAttributes();

        if (attrMapList != null) {
            for (int i = 0; i < attrMapList.getLength(); i++) {
                Node attr = attrMapList.item(i);
                String attrName = attr.getNodeName();
                // 名前空間属性は除く
                if (!attrName.equals("xmlns") && !attrName.startsWith("xmlns:")) {
                    String attrXPath = xpath + "@" + attrName;
                    String attrValue = attr.getNodeValue();
                    Node node = genDescTableRow(attrXPath, attrValue);
                    descTableNode.appendChild(node);
                }
            }
        }

        // 子要素があれば再帰的に解析
        Node elem = XmlUtil.getFirstChildElement(featureNode);
        while (elem != null) {
            // Paths use local names with prefixes dropped, and each level adds one segment:
            // <nc:Name> under the feature gives ./Name/.
            String childXPath = xpath + elem.getLocalName() + "/";
            getDescTableBody(elem, childXPath, descTableNode);

            elem = XmlUtil.getNextSiblingElement(elem);
        }

        // 子要素を持たない場合のみ、自身のテキスト値を行として追加する
        if (XmlUtil.getFirstChildElement(featureNode) == null) {
            String value = featureNode.getTextContent();
            // Leading and trailing spaces, tabs and line breaks are stripped. Text made only of
            // those characters ends up empty and gets no row.
            value = value.replaceFirst("^[ \t\n\r]+", "");
            value = value.replaceFirst("[ \t\n\r]+$", "");
            if (value != null && !value.equals("")) {
                // 要素値のサイズを制限する
                if (value.length() > conf.valueMaxLen()) {
                    value = value.substring(0, conf.valueMaxLen())+" ...";
                }
                Node node = genDescTableRow(xpath, value);
                descTableNode.appendChild(node);
            }
        }
    }

    /**
     * Builds the Placemark description: a CDATA section holding name followed by the serialized
     * table of all attributes and leaf values, then any img or a elements for images. imageFeature
     * is passed to getImageData as the feature type of the image request.
     */
    private Node transformDescTree(Node featureNode, String name,
                                   String imageFeature /* e.g. "nc:ImageData"*/) {
        Node descNode = doc.createElement("description");
        Node descTableNode = doc.createElement("TABLE");

        // The root path ./ makes every row label a path relative to the feature element.
        getDescTableBody(featureNode, "./", descTableNode);
        StringWriter sw = new StringWriter();
        sw.write(name);
        XmlUtil.domToWriter(descTableNode, sw);
        // CDATA keeps the serialized HTML table as character data inside description instead of
        // turning it into child elements.
        Node descCDATA = doc.createCDATASection(sw.toString());

        descNode.appendChild(descCDATA);

        // 画像データをダウンロードしてimgタグを追加
        Iterator<String> i = imageFileNameList.keySet().iterator();
        while (i.hasNext()) {
            String imageId = i.next();
            try {
                Node n = getImageData(imageId, imageFeature);
                if (n != null)
                    descNode.appendChild(n);
            } catch (Exception ex) {
                if (conf.debug())
                    ex.printStackTrace();
            }
        }

        return descNode;
    }

    private String getTimestamp(Node featureNode) throws Exception {
        String timestampXPath = conf.timestampXPath();
        // Under DOM rules getNodeValue is null for element nodes. timestampXPath must therefore
        // select a text or attribute node for a timestamp to appear; no match gives null and no
        // TimeStamp.
        Node timestampNode = XmlUtil.getNodeByXPath(featureNode, timestampXPath, nsContext);

        if (timestampNode != null) {
            return timestampNode.getNodeValue();
        } else {
            return null;
        }        
    }

    /**
     * locationXPath is set by convert; a null result makes processToKML skip the feature.
     */
    private Node getPositionNode(Node featureNode) throws Exception {
        // 位置座標の記述されている要素ノードへのXPath //nc:Point/nc:Position/
        return XmlUtil.getNodeByXPath(featureNode, locationXPath, nsContext);
    }

    /**
     * Optionally swaps the inputs, then computes lon = offsetX + scaleX*x and lat = offsetY +
     * scaleY*y. With flipXY on, offsets 0 and scales 1, x=35 and y=139 give lon 139 and lat 35.
     * With offsetX 100 and scaleX 0.5, x=40 gives lon 120.
     */
    private double[] convertToLonLat(double x, double y) {
        double[] result = new double[2];

        if (conf.flipXY()) {
            double t = x; x = y; y = t;
        }

        double offsetX = conf.offsetX();
        double offsetY = conf.offsetY();
        double scaleX = conf.scaleX();
        double scaleY = conf.scaleY();
        result[0] = offsetX + scaleX*x;
        result[1] = offsetY + scaleY*y;

        return result;
    }
    
    /**
     * Writes a Point Placemark whose coordinates are lon,lat or lon,lat,z. A Z value also switches
     * altitudeMode from relativeToGround to absolute, and a missing Z is not filled with offsetZ
     * here, unlike in lines and polygons.
     */
    private void genPlacemarkPointBody(String name, GmlPoint gmlPoint,
                                       Node descNode, String timeStamp,
                                       Node placemarkRootNode) {
        StringBuilder sb = new StringBuilder();
        String altModeStr = "relativeToGround";
        double x = gmlPoint.getX();
        double y = gmlPoint.getY();
        double[] lonlat = convertToLonLat(x, y);
        double lon = lonlat[0];
        double lat = lonlat[1];
        // The converted values are used both for coordinates and for the LookAt passed to
        // genPlaceMarkBody; lon 139.5 and lat 35.25 give 139.5,35.25.
        sb.append(lon).append(',').append(lat);
        if (gmlPoint.hasZ()) {
            sb.append(',').append(gmlPoint.getZ());
            altModeStr = "absolute";
        }
        String coordStr = sb.toString();
        Node pointNode = doc.createElement("Point");
        Node altNode = doc.createElement("altitudeMode");
        altNode.appendChild(doc.createTextNode(altModeStr));
        Node coordNode = doc.createElement("coordinates");
        coordNode.appendChild(doc.createTextNode(coordStr));
        pointNode.appendChild(altNode);
        pointNode.appendChild(coordNode);
                
        genPlaceMarkBody(name, lon, lat, pointNode, descNode, timeStamp, placemarkRootNode);
    }

    /**
     * Emits two Placemarks into the fragment: a point at the first vertex that carries the
     * description, then the LineString itself with no description. The LookAt of the LineString is
     * aimed at that same first vertex.
     */
    private void genPlacemarkLineBody(String name, GmlLineString gmlLineString,
                                      Node descNode, String timeStamp,
                                      Node placemarkRootNode) {
        // 端点(仮表示)
        GmlPoint point0 = gmlLineString.getPointAt(0);
        genPlacemarkPointBody(name, point0, descNode, timeStamp, placemarkRootNode);
        double[] lonlat0 = convertToLonLat(point0.getX(), point0.getY());
        double lon0 = lonlat0[0];
        double lat0 = lonlat0[1];

        // ライン
        Node lsNode = doc.createElement("LineString");
        // altitudeModeは最初の座標にZ値があるかどうかに従う
        Node altNode = doc.createElement("altitudeMode");
        String altMode = "relativeToGround";
        if (point0.hasZ()) { altMode = "absolute"; }
        altNode.appendChild(doc.createTextNode(altMode));
        Node coordNode = doc.createElement("coordinates");
        StringBuilder sb = new StringBuilder();
        Iterator<GmlPoint> i = gmlLineString.iterator();
        boolean first = true;
        // Vertices are joined by single spaces with no trailing space, each written as lon,lat,z;
        // a vertex without Z takes conf.offsetZ as its third value.
        while (i.hasNext()) {
            if (first) { first = false; }
            else {
                sb.append(' ');
            }
            GmlPoint point = i.next();
            double[] lonlat = convertToLonLat(point.getX(), point.getY());
            double lon = lonlat[0];
            double lat = lonlat[1];
            sb.append(lon).append(',').append(lat);
            if (point.hasZ()) {
                sb.append(',').append(point.getZ());
            } else {
                sb.append(',').append(conf.offsetZ());
            }
        }
        String coordStr = sb.toString();
        coordNode.appendChild(doc.createTextNode(coordStr));
        lsNode.appendChild(altNode);
        lsNode.appendChild(coordNode);

        genPlaceMarkBody(name, lon0, lat0, lsNode, null, timeStamp, placemarkRootNode);
    }

    /**
     * Works like the line case: a point Placemark at the exterior's first vertex with the
     * description, then a Polygon Placemark without one. Only getExterior is read, so the outer
     * ring alone is written.
     */
    private void genPlacemarkPolygonBody(String name, GmlPolygon gmlPolygon,
                                         Node descNode, String timeStamp,
                                         Node placemarkRootNode) {
/*
Sample of KML
"Placemark": {
 "name": "Alphaville",
 "Polygon": {
  "extrude": 1,
  "tessellate": 1,
  "altitudeMode": "relativeToGround",
  "outerBoundaryIs": {
   "LinearRing": {
    "coordinates": "-122.3617,37.6027,200 -122.3628,37.6023,200"
   }
  },
  "innerBoundaryIs": {
   "LinearRing": {
    "coordinates": "-122.3609,37.6079,200 -122.358,37.6023,200"
   }
  }
 }
}

 */
        // 外周の最初の点
        GmlPoint point0 = gmlPolygon.getExterior().getPointAt(0);
        genPlacemarkPointBody(name, point0, descNode, timeStamp, placemarkRootNode);
        double[] lonlat0 = convertToLonLat(point0.getX(), point0.getY());
        double lon0 = lonlat0[0];
        double lat0 = lonlat0[1];

        Node polyNode = doc.createElement("Polygon");
        // altitudeModeは最初の座標にZ値があるかどうかに従う
        Node altNode = doc.createElement("altitudeMode");
        String altMode = "relativeToGround";
        if (point0.hasZ()) { altMode = "absolute"; }
        altNode.appendChild(doc.createTextNode(altMode));
        // A DOM node has one parent, so the clone lets both Polygon and outerBoundaryIs carry an
        // altitudeMode; appending altNode twice would only move it.
        Node altNode2 = altNode.cloneNode(true);
        polyNode.appendChild(altNode);
        //outerBoundaryIs        
        Node lrNode = doc.createElement("LinearRing");
        Node coordNode = doc.createElement("coordinates");
        StringBuilder sb = new StringBuilder();
        Iterator<GmlPoint> i = gmlPolygon.getExterior().iterator();
        // Unlike the line loop, every vertex is followed by a space, so the coordinates string
        // ends with one. A missing Z again takes conf.offsetZ.
        while (i.hasNext()) {
            GmlPoint point = i.next();
            double[] lonlat = convertToLonLat(point.getX(), point.getY());
            double lon = lonlat[0];
            double lat = lonlat[1];
            sb.append(lon).append(',').append(lat);
            if (point.hasZ()) {
                sb.append(',').append(point.getZ());
            } else {
                sb.append(',').append(conf.offsetZ());
            }
            sb.append(' ');
        }
        String coordStr = sb.toString();
        lrNode.appendChild(coordNode);
        coordNode.appendChild(doc.createTextNode(coordStr));

        Node outerBoundaryNode = doc.createElement("outerBoundaryIs");
        outerBoundaryNode.appendChild(altNode2);
        outerBoundaryNode.appendChild(lrNode);
        polyNode.appendChild(outerBoundaryNode);

        genPlaceMarkBody(name, lon0, lat0, polyNode, null, timeStamp, placemarkRootNode);
    }

    /*
     *
     * @brief 位置座標リスト<posNode>の中の座標/座標リストから<Placemark>要素を作成する
     *
     * @params posNode ... 座標リスト
     * @params descNode ... Placemark/description/コンテンツ子要素
     * @params timeStamp ... Placemark/TimeStampのwhen記述文字列
     * @return <Placemark>ノードを含むフラグメント
     */
    private Node transformGeoNodes(String name, Node posNode, Node descNode, String timeStamp)
        throws Exception 
    {
        // Only the first child element of the position node is read as geometry and later siblings
        // are ignored. A position node with no element child gives null and no Placemark.
        Node geoNode = XmlUtil.getFirstChildElement(posNode);
        if (geoNode == null) {
            return null;
        }

        // PointまたはLineStringまたはPolygon(GML3 standard)から
        // KMLでは以下のように記述されるマークが出現し、それが返値となる
        //<Placemark><!-- a Point --></Placemark>
        //<Placemark><!-- firstPont(ending Point) of LineString--></Placemark>
        Node placeMarks = doc.createDocumentFragment();
        
        try {
            // nsContextForSax resolves the prefixes that the source document declared.
            GmlGeometry gmlGeom = GmlGeometry.scanGml(geoNode, nsContextForSax, null);
            
            // Any other geometry tag, like a ScanGmlException, leaves the fragment empty, so no
            // Placemark is added for the feature.
            if (gmlGeom.gmlTagName().equals("Point")) {
                GmlPoint gmlPoint = (GmlPoint)gmlGeom;
                genPlacemarkPointBody(name, gmlPoint, descNode, timeStamp, placeMarks);
            } else if (gmlGeom.gmlTagName().equals("LineString")) {
                GmlLineString gmlLineString = (GmlLineString)gmlGeom;
                genPlacemarkLineBody(name, gmlLineString, descNode, timeStamp, placeMarks);
            } else if (gmlGeom.gmlTagName().equals("Polygon")) {
                GmlPolygon gmlPolygon = (GmlPolygon)gmlGeom;
                genPlacemarkPolygonBody(name, gmlPolygon, descNode, timeStamp, placeMarks);
            }
            
            
        } catch (ScanGmlException sge) {
            if (conf.debug()) {
                System.out.println(sge.getMessage());
            }
        }
        return placeMarks;
    }

    /**
     *
     * @brief image-id文字列からファイル名を生成する
     *        例
     *          images/foo.jpg -> imagedir/foo.jpg
     */ 
    private String genImageFileName(String imageId) {
        // Keeps only the last path segment of the id and puts it under conf.imageDir, adding a
        // separator only when the directory lacks one. With / as separator, imagedir/ and
        // a/b/c.png give imagedir/c.png.
        StringBuffer sb = new StringBuffer();
        File imageIdFile = new File(imageId);

        String imageDir = conf.imageDir();
        sb.append(imageDir);
        if (!imageDir.endsWith(File.separator)) {
            sb.append(File.separator);
        }
        String basename = imageIdFile.getName();
        sb.append(basename);

        return sb.toString();
    } 

    /**
     *
     * @brief 画像ノードのimage-idから画像ファイル名を生成して登録する
     *
     * @param node [in] 検索元ドキュメントのノード
     */ 
    private void scanImageNode(Node node) throws Exception {
        // 検索データ
        String imageRefXPath = conf.dataRefXPath();

        // The id is read at conf.dataRefXPath relative to the feature, and a feature without it
        // registers nothing. A repeated id overwrites its entry with the same file name.
        String imageId = XmlUtil.getNodeValueByXPath(node, imageRefXPath, nsContext);

        // 画像データ
        if (imageId != null) {
            String imageFileName = genImageFileName(imageId);
            imageFileNameList.put(imageId, imageFileName);
        }
    }

    /**
     * Fetches one image through a SOAP request and returns an img or a element to embed. It
     * returns null when the id is already cached, when no feature comes back, or when the encoding
     * is neither base64 nor xlink:href. A missing data node throws instead, and transformDescTree
     * catches that.
     */
    private Node getImageData(String imageId, String featureName) throws Exception {
        String imageIdXPath = conf.dataIdXPath();
        String imageDataXPath = conf.dataXPath();
        String encodeXPath = conf.encodeXPath();

        Node resultImageNode = null;

        // 取得済みであれば何も返さない
        if (imageFileCacheList.containsKey(imageId)) {
            return null;
        }

        String imageFileName = imageFileNameList.get(imageId);
        // リクエストドキュメントを作成
        Node requestNode = mispReqBuilder.genGetFeatureGetImageData(featureName,
                                                                    imageId,
                                                                    imageIdXPath,
                                                                    conf.prefixNs(),
                                                                    conf.prefixUri());
        String reqFileName = "";
        String resFileName = "";

        Node imageDataNode = null;
        try {
            // 画像取得のための作業リクエストドキュメントの作成
            File workDir = new File(conf.workDir());
            // Request and response pass through temporary files in conf.workDir. They are deleted
            // when the JVM exits, not after each image.
            File reqFile = File.createTempFile("imgreq", ".xml", workDir);
            reqFile.deleteOnExit();
            reqFileName = reqFile.getCanonicalPath();

            File resFile = File.createTempFile("imgres", ".xml", workDir);
            resFile.deleteOnExit();
            resFileName = resFile.getCanonicalPath();

            mispReqBuilder.requestToFile(reqFileName, requestNode);

            MispSOAPClient client = new MispSOAPClient();
            
            FileInputStream request = new FileInputStream(reqFileName);
            FileOutputStream response = new FileOutputStream(resFileName);

            // Both streams are closed even if sendRequest throws, so the response file is complete
            // before it is parsed.
            try {
                client.sendRequest(conf.telleviaHost(),
                                   conf.telleviaPort(),
                                   request,
                                   response);
            } finally {
                request.close();
                response.close();
            }

            // The response is parsed with the shared builder, so its nodes belong to a Document
            // separate from the feature's own.
            Node responseTree = XmlUtil.fileToDom(resFile, builder);

            // gml:featureMember直下の要素を取得
            imageDataNode = XmlUtil.getNodeByXPath(responseTree,
                                                   "//gml:featureMember/*",
                                                   nsContext);
        } catch (FileNotFoundException nfe) {
            nfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        if (imageDataNode != null) {
            Node dataNode = XmlUtil.getNodeByXPath(imageDataNode, imageDataXPath, nsContext);
            if (dataNode == null) {
                throw new Exception("data Node not found.");
            }
            
            // エンコード方法のXPathを取得し、エンコード方法を判定
            Node encodingNode = XmlUtil.getNodeByXPath(imageDataNode, encodeXPath, nsContext);
            // encoding XPATHが判明しない場合、base64とみなされる
            String encoding = "base64"; 
            if (encodingNode != null)
                encoding = encodingNode.getTextContent();

            // base64でエンコードされた画像データをデコードし、ファイルに保存する
            if (encoding.equals("base64")) {
                String base64Data = dataNode.getTextContent();
                byte[] imageBinary = Base64.decodeBase64(base64Data.getBytes());
                
                try {
                    // The file goes under conf.kmlOutputDir, while the img src keeps
                    // imageFileName, the path relative to that directory.
                    String realImageFileName = conf.kmlOutputDir() + "/" + imageFileName;

                    FileOutputStream imgFileStream = new FileOutputStream(realImageFileName);
                    try {
                        imgFileStream.write(imageBinary);
                    } finally {
                        imgFileStream.close();
                    }

                    // Only an image that was written gets an img tag.
                    Element elem = doc.createElement("img");
                    elem.setAttribute("src", imageFileName);
                    resultImageNode = elem;
                } catch (FileNotFoundException fne) {
                    fne.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else if (encoding.equals("xlink:href")) {
                Element elem = doc.createElement("a");
                String rawdata = dataNode.getTextContent();
                elem.setAttribute("href", rawdata);
                Node clickHereNode = doc.createTextNode("Click Here");
                elem.appendChild(clickHereNode);
                resultImageNode = elem;
            }   
        }
        
        // This is reached whenever no exception was thrown, including after file errors, so a
        // failed image is not requested again in this run.
        imageFileCacheList.put(imageId, imageFileName);
        return resultImageNode;
    }

    /**
     * Counts features for the debug progress dots. It resets once it passes 10, so one dot is
     * printed per 11 features.
     */
    private int featureCount = 0;

    /**
     *
     * @brief 特徴データを処理し、<Placemark>要素にして出力ストリームに書き出す
     *
     * @params featureNode <gml:featureMember>要素
     */
    private void processToKML(Node featureNode) {
        featureCount++;
        if (featureCount > 10) {
            featureCount = 0;
            if (conf.debug())
                System.out.print(".");
        }
        
        // Each exception is caught here so one malformed feature does not stop the SAX parse; it
        // is printed only in debug mode.
        try {
            Node posNode = getPositionNode(featureNode);
            // A feature without a position node produces no output at all, not even its
            // description.
            if (posNode == null) {
                return;
            }

            // 画像の場合、事前準備
            String imageDataFeature = conf.dataFeature();
            // An empty dataFeature or - turns image handling off. Otherwise the feature's image id
            // is registered before the description is built, so transformDescTree can fetch it.
            if (imageDataFeature != null &&
                (!imageDataFeature.equals("") && !imageDataFeature.equals("-"))) {
                scanImageNode(featureNode);
            }

            String timeStamp = getTimestamp(featureNode);
            // Every Placemark gets the same configured name, which also heads its description.
            String name = conf.defaultName();

            // featureNode内の全データを並べたdescriptionを作る
            Node descNode = transformDescTree(featureNode, name, imageDataFeature);

            // 位置情報からPlacemarkを作る
            Node placeMarks = transformGeoNodes(name, posNode, descNode, timeStamp);

            // Placemarks go to outStream directly, between the header and footer that convert
            // writes.
            XmlUtil.domToStream(placeMarks, outStream);

        } catch (Exception ex) {
            if (conf.debug()) {
                System.out.println(ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     *
     * @brief GML形式のデータをKML形式データに変換する
     *
     * @param featureName [in] KMLに変換するXML要素名
     * @param locXPath [in] featureName要素からの位置座標の記述された要素への
     *                      XPATH
     * @param src [in] 変換対象となるXMLドキュメントを流す入力ストリーム
     * @param dst [in] KMLファイル用の出力ストリーム
     * @exception IOException KMLファイルへの書き込みに失敗した場合
     */
    public void convert(String featureName, String locXPath,
                        FileInputStream src, FileOutputStream dst)
        throws IOException
    {
        // The SAX callbacks read these fields, so they must be set before parsing starts.
        outStream = dst;
        this.featureName = featureName;
        this.locationXPath = locXPath;

        // A fresh stack drops any nodes left by an earlier run that ended in the middle of a
        // feature.
        nodeStack = new Stack<Node>(); // reset nodeStack

        String prefixNs = conf.prefixNs();
        String prefixUri = conf.prefixUri();
        
        // The configured prefix is bound in nsContext for XPath lookups. With a URI but no prefix,
        // it becomes the default namespace.
        if (prefixUri != null && !prefixUri.equals("")) {
            if (prefixNs == null) {
                nsContext.registerNamespace("", prefixUri);
            } else {
                nsContext.registerNamespace(prefixNs, prefixUri);
            }
        }
        
        // Image maps are per run, so a new convert fetches images again.
        imageFileNameList.clear();
        imageFileCacheList.clear();

        try {
            // The writer is flushed but not closed, because closing it would close dst. The flush
            // is needed because placemarks are written to dst directly and must follow the header.
            OutputStreamWriter out = new OutputStreamWriter(dst, "UTF8");
            out.write(KMLROOT_NODE_STR);
            out.write("<Document><Folder>\n");
            out.write("<name>"+featureName+"</name>\n");
            out.flush();
        } catch (UnsupportedEncodingException usex) {
            System.out.print("Internal error for output kml file...");
            System.out.println(usex.getMessage());
        } catch (IOException ioe) {
            System.out.print("Error for write kml file...");
            System.out.println(ioe.getMessage());
            throw ioe;
        }

        // SAX Parserファクトリを生成
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            // SAX Parserの生成
            SAXParser saxParser = factory.newSAXParser();
            XMLReader reader = saxParser.getXMLReader();

            // Namespace processing makes the parser pass namespace URIs to startElement and report
            // prefix bindings to startPrefixMapping.
            reader.setFeature("http://xml.org/sax/features/namespaces", true);
            // 外部エンティティを読み込まない
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            // parsing&conversion
            saxParser.parse(src, this);
        } catch (Exception e) {
            // Parse errors are printed rather than thrown, so convert still writes the footer and
            // returns normally; placemarks written before the error stay in the file.
            System.out.print("Error on parsing response from TelleVia server...");
            System.out.println(e.getMessage());
        } finally {
            // The footer is written in finally, so the output is closed off even when parsing
            // failed, and an IOException here still reaches the caller.
            try {
                OutputStreamWriter out = new OutputStreamWriter(dst, "UTF8");
                out.write("</Folder></Document></kml>");
                out.flush();
            } catch (UnsupportedEncodingException usex) {
                System.out.print("Internal Error for output kml file...");
                System.out.println(usex.getMessage());
            } catch (IOException ioe) {
                System.out.print("Error on closing kml file...");
                System.out.println(ioe.getMessage());
                throw ioe;
            }

        }
    }

    /**
     * @brief コンストラクタ
     *
     * @retval なし
     */
    public KMLConverter(MispRequestBuilder reqBuilder) throws ParserConfigurationException {
        conf = TelleviaEarthConfig.getConfig();

        this.factory = DocumentBuilderFactory.newInstance();
        this.factory.setNamespaceAware(true);
        // 外部エンティティを読み込まない
        this.factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        this.factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        // Two separate contexts are kept: one filled from the parsed document's declarations, one
        // from the configured prefix in convert.
        this.nsContextForSax = new TelleviaEarthlNamespaceContext();
        this.nsContext = new TelleviaEarthlNamespaceContext();
        this.imageFileNameList = new HashMap<String, String>();
        this.imageFileCacheList = new HashMap<String, String>();
        mispReqBuilder = reqBuilder;

        try {
            // One builder serves every feature Document and every parsed image response.
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
            System.out.print("Internal error. can't get document builder...");
            System.out.println(pce.getMessage());
            throw pce;
        }
    }

    /**
     * Command-line entry: the arguments are featureName, location XPath, source file and
     * destination file, in that order. Fewer than four exits with status -1.
     */
    public static void main(String[] args) {
        if (args.length < 4) {
            System.out.println("Usage: KMLconverter conv <featureName> <locXpath> <srcfilename> <dstfilename>");
            System.exit(-1);
        }
        try {
            KMLConverter kmlconv = new KMLConverter(new MispRequestBuilder());
            System.out.println("get "+args[0]+"/ \""+args[1]+"\" from "+args[2]+" to "+args[3]);
            String featureName = args[0];
            String locXPath = args[1];
            FileInputStream src = new FileInputStream(args[2]);
            FileOutputStream dst = new FileOutputStream(args[3]);
            
            kmlconv.convert(featureName, locXPath, src, dst);
            System.out.println("Done.");
        } catch (Exception e) {
            System.out.println("Exception occured " + e.getMessage());
            e.printStackTrace();
        }
    }
}
