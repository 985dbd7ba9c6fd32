/*
 * Checks GloopMongoCodec in both directions through a collection reached two ways: documents()
 * reads and writes raw BsonDocuments, models() GloopModels. One test decodes a document holding
 * each common BSON type; another encodes a model of Java values, compares the stored BSON, then
 * re-encodes the decoded model to confirm nothing is lost. The others cover how _id is added,
 * filled, kept and checked, the static mapping of single BsonValues, and the exact messages for
 * types the codec refuses.
 */
package io.toro.gloop.mongodb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.gloop.object.property.GloopBigDecimal;
import io.toro.gloop.object.property.GloopBoolean;
import io.toro.gloop.object.property.GloopByteArray;
import io.toro.gloop.object.property.GloopDate;
import io.toro.gloop.object.property.GloopDouble;
import io.toro.gloop.object.property.GloopInteger;
import io.toro.gloop.object.property.GloopLong;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.gloop.object.property.GloopString;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDecimal128;
import org.bson.BsonDocument;
import org.bson.BsonDocumentReader;
import org.bson.BsonDocumentWrapper;
import org.bson.BsonDocumentWriter;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonJavaScript;
import org.bson.BsonJavaScriptWithScope;
import org.bson.BsonNull;
import org.bson.BsonObjectId;
import org.bson.BsonRegularExpression;
import org.bson.BsonString;
import org.bson.BsonSymbol;
import org.bson.BsonTimestamp;
import org.bson.BsonValue;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

class GloopMongoCodecTest extends InMemoryMongo {

    @Test
    void decodesStoredDocumentIntoTypedProperties() {
        ObjectId id = new ObjectId();
        // One field per BSON type, plus a nested document, an array of documents, an array of
        // strings and an empty array, each checked below.
        documents().insertOne(BsonDocument.parse("{_id: {$oid: '" + id + "'}, s: 'text', i: 7, l: {$numberLong: '8'},"
                + " d: 1.5, m: {$numberDecimal: '2.25'}, b: true, t: {$date: 1000}, bin: {$binary: {base64: 'AQI=', subType: '00'}},"
                + " n: null, nested: {city: 'Oslo', inner: {x: 1}}, models: [{k: 1}, {k: 2}], values: ['a', 'b'], empty: []}"));

        GloopModel model = models().find().first();

        // The top-level model is named mongoDbDocument, not after the collection.
        assertEquals("mongoDbDocument", model.getName());
        // An ObjectId _id comes back as its hex string in a GloopString, not as an ObjectId.
        assertEquals(id.toString(), assertInstanceOf(GloopString.class, property(model, "_id")).getValue());
        assertEquals("text", assertInstanceOf(GloopString.class, property(model, "s")).getValue());
        // Int32 and Int64 map to separate property types, so the width survives decoding.
        assertEquals(7, assertInstanceOf(GloopInteger.class, property(model, "i")).getValue());
        assertEquals(8L, assertInstanceOf(GloopLong.class, property(model, "l")).getValue());
        assertEquals(1.5, assertInstanceOf(GloopDouble.class, property(model, "d")).getValue());
        assertEquals(new BigDecimal("2.25"), assertInstanceOf(GloopBigDecimal.class, property(model, "m")).getValue());
        assertEquals(true, assertInstanceOf(GloopBoolean.class, property(model, "b")).getValue());
        assertEquals(new Date(1000), assertInstanceOf(GloopDate.class, property(model, "t")).getValue());
        assertArrayEquals(new byte[] {1, 2}, (byte[]) assertInstanceOf(GloopByteArray.class, property(model, "bin")).getValue());
        // A BSON null still yields a property, a GloopObjectObject with a null value, so the key
        // is not dropped.
        assertNull(assertInstanceOf(GloopObjectObject.class, property(model, "n")).getValue());

        GloopModel nested = assertInstanceOf(GloopModel.class, property(model, "nested"));
        assertEquals("Oslo", nested.get("city"));
        // Nesting is decoded recursively: inner, two levels down, is also a GloopModel.
        assertEquals(1, ((GloopModel) property(nested, "inner")).get("x"));

        // An array of documents becomes one GloopModel flagged as array whose value is a List of
        // element models.
        GloopModel models = assertInstanceOf(GloopModel.class, property(model, "models"));
        assertTrue(models.isArray());
        List<GloopModel> elements = (List<GloopModel>) models.getValue();
        assertEquals(2, elements.size());
        assertEquals(2, elements.get(1).get("k"));

        // An array of scalars becomes an array GloopObjectObject holding the plain Java values.
        GloopObject values = assertInstanceOf(GloopObjectObject.class, property(model, "values"));
        assertTrue(values.isArray());
        assertEquals(List.of("a", "b"), values.getValue());

        GloopObject empty = assertInstanceOf(GloopObjectObject.class, property(model, "empty"));
        assertTrue(empty.isArray());
        // An empty array keeps its array flag but decodes to a null value, not an empty list.
        assertNull(empty.getValue());
    }

    @Test
    void encodesJavaValuesAndReadsThemBack() {
        GloopModel model = new GloopModel("record", true);
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("decimal", new BigDecimal("1.10"));
        // 2^70 = 1180591620717411303424 exceeds the long range, so the expected BSON holds it as
        // Decimal128 rather than Int64.
        values.put("big", BigInteger.TWO.pow(70));
        values.put("bool", Boolean.TRUE);
        // byte, char and short are expected as Int32, char by its code point so 'A' becomes 65,
        // and float 0.5f is widened to a double.
        values.put("byte", (byte) 3);
        values.put("char", 'A');
        values.put("date", new Date(5000));
        values.put("double", 2.5);
        values.put("float", 0.5f);
        values.put("int", 4);
        values.put("long", 5L);
        values.put("short", (short) 6);
        values.put("string", "text");
        values.put("bytes", new byte[] {9});
        values.put("none", null);
        values.forEach((name, value) -> model.addChild(new GloopObjectObject(name, value)));
        GloopModel nested = new GloopModel("nested", true);
        nested.addChild(new GloopString("city", "Oslo"));
        model.addChild(nested);
        GloopModel array = new GloopModel("models", true);
        array.setArray(true);
        GloopModel element = new GloopModel("models", true);
        element.addChild(new GloopInteger("k", 1));
        array.leftShift(element);
        model.addChild(array);
        GloopObjectObject strings = new GloopObjectObject("strings");
        strings.setArray(true);
        strings.leftShift("a");
        strings.leftShift("b");
        model.addChild(strings);
        // An array property that was never given an element, so its value is null, is expected to
        // be stored as [].
        GloopObjectObject empty = new GloopObjectObject("empty");
        empty.setArray(true);
        model.addChild(empty);

        // The model has no _id; the stored document gets one, which the expected document copies
        // since it cannot be known in advance.
        models().insertOne(model);

        BsonDocument stored = documents().find().first();
        BsonDocument expected = new BsonDocument("_id", stored.get("_id"))
                .append("decimal", new BsonDecimal128(Decimal128.parse("1.10")))
                .append("big", new BsonDecimal128(Decimal128.parse("1180591620717411303424")))
                .append("bool", BsonBoolean.TRUE)
                .append("byte", new BsonInt32(3))
                .append("char", new BsonInt32(65))
                .append("date", new BsonDateTime(5000))
                .append("double", new BsonDouble(2.5))
                .append("float", new BsonDouble(0.5))
                .append("int", new BsonInt32(4))
                .append("long", new BsonInt64(5))
                .append("short", new BsonInt32(6))
                .append("string", new BsonString("text"))
                .append("bytes", new BsonBinary(new byte[] {9}))
                .append("none", BsonNull.VALUE)
                .append("nested", new BsonDocument("city", new BsonString("Oslo")))
                .append("models", new BsonArray(List.of(new BsonDocument("k", new BsonInt32(1)))))
                .append("strings", new BsonArray(List.of(new BsonString("a"), new BsonString("b"))))
                .append("empty", new BsonArray());
        // Comparing JSON text checks key order too, so _id must be written first and the rest in
        // property order.
        assertEquals(expected.toJson(), stored.toJson());
        // Re-encoding the decoded model must reproduce the stored BSON; for example the empty
        // array, decoded with a null value, has to be written back as [].
        assertEquals(stored, new BsonDocumentWrapper<>(models().find().first(), codec));
    }

    @Test
    void addsFillsKeepsAndChecksIds() {
        // Three id cases: no _id property, an _id whose value is null, and a valid ObjectId hex
        // string.
        GloopModel absent = new GloopModel("record", true);
        absent.addChild(new GloopString("name", "a"));
        GloopModel nullId = new GloopModel("record", true);
        nullId.addChild(new GloopString("_id", null));
        GloopModel set = new GloopModel("record", true);
        String id = new ObjectId().toString();
        set.addChild(new GloopString("_id", id));

        models().insertMany(List.of(absent, nullId, set));

        // The generated id is inserted as the first property, not appended.
        assertEquals("_id", absent.getGloopProperties().get(0).getName());
        // Both the added and the filled ids are 24 characters long, the length of an ObjectId
        // written in hex.
        assertEquals(24, ((String) absent.get("_id")).length());
        assertEquals(24, ((String) nullId.get("_id")).length());
        assertEquals(id, set.get("_id"));
        // The server stores the ids as strings, in insertion order, and keeps the supplied one
        // unchanged.
        assertEquals(List.of(absent.get("_id"), nullId.get("_id"), id),
                documents().find().map(document -> document.getString("_id").getValue()).into(new ArrayList<>()));
        // getDocumentId turns the stored hex string back into a BsonObjectId.
        assertEquals(new BsonObjectId(new ObjectId(id)), codec.getDocumentId(set));

        // Called directly, generateIdIfAbsentFromDocument returns a model that documentHasId
        // accepts.
        GloopModel blank = codec.generateIdIfAbsentFromDocument(new GloopModel("record", true));
        assertTrue(codec.documentHasId(blank));

        GloopModel wrong = new GloopModel("record", true);
        wrong.addChild(new GloopString("_id", "not an object id"));
        // An _id that is not valid ObjectId hex makes getDocumentId throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> codec.getDocumentId(wrong));
    }

    @Test
    void mapsInMemoryBsonValues() {
        ObjectId id = new ObjectId();
        // Each row is a BsonValue, the property class it should map to, and the value that
        // property should hold; JavaScript with scope keeps only its code, and the timestamp maps
        // to a GloopLong of BsonTimestamp.getValue(), here 1 << 32 | 2 = 4294967298.
        Object[][] cases = {
                {new BsonBoolean(true), GloopBoolean.class, true},
                {new BsonDateTime(7), GloopDate.class, new Date(7)},
                {new BsonDecimal128(Decimal128.parse("1.5")), GloopBigDecimal.class, new BigDecimal("1.5")},
                {new BsonDouble(2.5), GloopDouble.class, 2.5},
                {new BsonInt32(3), GloopInteger.class, 3},
                {new BsonInt64(4), GloopLong.class, 4L},
                {new BsonJavaScript("f()"), GloopString.class, "f()"},
                {new BsonJavaScriptWithScope("g()", new BsonDocument()), GloopString.class, "g()"},
                {new BsonObjectId(id), GloopString.class, id.toString()},
                {new BsonString("s"), GloopString.class, "s"},
                {new BsonSymbol("sym"), GloopString.class, "sym"},
                {new BsonTimestamp(1, 2), GloopLong.class, new BsonTimestamp(1, 2).getValue()},
        };
        for (Object[] c : cases) {
            GloopObject object = GloopMongoCodec.getGloopObject("p", (BsonValue) c[0]);
            // The BSON value's toString is the failure message, naming the row that failed.
            assertEquals(c[1], object.getClass(), c[0].toString());
            assertEquals(c[2], object.getValue(), c[0].toString());
        }
        // Binary is checked apart from the table because arrays compare by content only through
        // assertArrayEquals.
        assertArrayEquals(new byte[] {1}, (byte[]) assertInstanceOf(GloopByteArray.class,
                GloopMongoCodec.getGloopObject("p", new BsonBinary(new byte[] {1}))).getValue());
        assertInstanceOf(GloopModel.class, GloopMongoCodec.getGloopObject("p", new BsonDocument()));

        // A regular expression has no mapping, so getGloopObject wraps the very same BsonValue
        // instance in a GloopObjectObject.
        BsonRegularExpression unmapped = new BsonRegularExpression("a.*");
        GloopObject raw = assertInstanceOf(GloopObjectObject.class, GloopMongoCodec.getGloopObject("p", unmapped));
        assertSame(unmapped, raw.getValue());
    }

    @Test
    void refusesUnmappedBsonAndUnsupportedJavaTypes() {
        BsonDocument regex = new BsonDocument("r", new BsonRegularExpression("a.*"));
        // Decoding a whole document is stricter: the same regex type makes decode throw, with the
        // message naming its BSON type.
        RuntimeException decode = assertThrows(RuntimeException.class,
                () -> codec.decode(new BsonDocumentReader(regex), DecoderContext.builder().build()));
        assertEquals("Unknown type REGULAR_EXPRESSION", decode.getMessage());

        GloopModel model = new GloopModel("record", true);
        model.addChild(new GloopObjectObject("o", new Object()));
        // An Object with no BSON counterpart fails encoding, with a message naming the Java class.
        RuntimeException encode = assertThrows(RuntimeException.class,
                () -> codec.encode(new BsonDocumentWriter(new BsonDocument()), model, EncoderContext.builder().build()));
        assertEquals("Writing objects of type java.lang.Object not supported", encode.getMessage());
    }
}
