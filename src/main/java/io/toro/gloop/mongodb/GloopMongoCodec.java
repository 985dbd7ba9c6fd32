/*
 * Converts between BSON and GloopModel trees for the MongoDB driver as a CollectibleCodec, and
 * handles the driver's document ids. Decoding walks a BsonReader field by field: the public decode
 * opens the root document and hands each field to the package-level decode. That method recurses
 * into embedded documents and arrays and passes scalar values to the private getGloopObject for
 * conversion. Encoding runs the other way through writeObject, which recurses over models, array
 * properties and plain Java values. The id methods keep "_id" as an ObjectId hex string, and
 * getDocumentId generates one first when it is absent or null.
 */
package io.toro.gloop.mongodb;

import io.toro.gloop.object.cursor.GloopCursor;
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
import java.util.Collection;
import java.util.Date;

import org.bson.AbstractBsonReader;
import org.bson.BsonBinary;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDecimal128;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonJavaScript;
import org.bson.BsonJavaScriptWithScope;
import org.bson.BsonObjectId;
import org.bson.BsonReader;
import org.bson.BsonString;
import org.bson.BsonSymbol;
import org.bson.BsonTimestamp;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.BsonWriter;
import org.bson.codecs.CollectibleCodec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

/**
 * Holds no state beyond the constant field name, so one instance can serve any number of encode
 * and decode calls.
 */
public class GloopMongoCodec implements CollectibleCodec<GloopModel> {

    /**
     * Field name MongoDB uses for the primary key; the id methods below read and write it as a
     * string holding the ObjectId in hex form.
     */
    private static final String ID = "_id";

    @Override
    public Class<GloopModel> getEncoderClass() {
        return GloopModel.class;
    }

    /**
     * Decode a BSON document into a <code>GloopModel</code> object
     * @param reader the BSON reader
     * @param decoderContext the decoder context
     * @return a <code>GloopModel</code> object
     */
    @Override
    public GloopModel decode(BsonReader reader, DecoderContext decoderContext) {
        // Every decoded root is named "mongoDbDocument", whatever collection it came from.
        GloopModel gloopModel = new GloopModel("mongoDbDocument");
        reader.readStartDocument();
        // readBsonType advances to the next field and returns END_OF_DOCUMENT after the last one,
        // so an empty document yields a model with no children.
        while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
            // The cast requires the reader to be an AbstractBsonReader, because the recursive
            // decode needs getState to detect array ends; each top-level field is decoded with a
            // null parent and added as a child.
            gloopModel.addChild(decode(null, reader.readName(), (AbstractBsonReader)reader));
        }
        reader.readEndDocument();
        return gloopModel;
    }

    /**
     * Decode a BSON node into a GloopObject or a node of a GloopModel
     * @param parent the model the node belongs to, or <code>null</code> at the top level
     * @param name the name of the node
     * @param reader the BSON reader positioned at the node
     * @return the decoded node
     */
    GloopObject decode(GloopModel parent, String name, AbstractBsonReader reader) {
        GloopObject gloopObject = null;
        // The reader must already be positioned on a value whose type readBsonType has reported.
        switch (reader.getCurrentBsonType()) {
            case END_OF_DOCUMENT:
                reader.readEndDocument();
                return null;

            case DOCUMENT:
                reader.readStartDocument();
                // An embedded document becomes a GloopModel
                gloopObject = new GloopModel(name, true);
                // Each field of the embedded document is decoded with the new model as parent and
                // passed to setGloopProperties in document order, until readBsonType reports the
                // document's end.
                while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
                    ((GloopModel)gloopObject).setGloopProperties(decode((GloopModel)gloopObject, reader.readName(), reader));
                }
                reader.readEndDocument();
                return gloopObject;
            case ARRAY:
                reader.readStartArray();
                // Peeks at the first element's type; inside an array the reader reports
                // END_OF_DOCUMENT when no elements remain, which is how an empty array is
                // recognised.
                reader.readBsonType();
                if (reader.getCurrentBsonType() == BsonType.END_OF_DOCUMENT) {
                    // empty array
                    reader.readEndArray();
                    // An empty array has no element type to go by, so it becomes an untyped
                    // GloopObjectObject flagged as an array.
                    gloopObject = new GloopObjectObject(name);
                    gloopObject.setArray(true);
                    return gloopObject;
                } else {
                    // The container type is chosen from the first element only: for [{a:1},{a:2}]
                    // a GloopModel array, for [1, "x"] a GloopObjectObject array; later elements
                    // are not checked against it.
                    if (reader.getCurrentBsonType() == BsonType.DOCUMENT) {
                        gloopObject = new GloopModel(name, true);
                    } else {
                        gloopObject = new GloopObjectObject(name);
                    }
                }
                gloopObject.setArray(true);

                // If this is the top-level model then it can be the parent
                if (parent == null && gloopObject instanceof GloopModel) parent = (GloopModel) gloopObject;

                // For each node in the array
                while (reader.getState() != AbstractBsonReader.State.END_OF_ARRAY) {
                    // Each element is decoded under the array's own name and only its value is
                    // appended through leftShift, so the elements carry no names of their own; for
                    // [1,2] the two decoded values are appended in order.
                    gloopObject.leftShift(decode(parent, name, reader).getValue());
                    // Advances to the next element; after the last one the reader's state becomes
                    // END_OF_ARRAY, which ends the loop.
                    reader.readBsonType();
                }

                reader.readEndArray();
                return gloopObject;
            default:
                // Every remaining type is a scalar, converted and consumed by getGloopObject.
                return getGloopObject(name, reader, true);

        }

    }

    /**
     * Maps the current BSON type to the matching Gloop property. With readValue false the value
     * stays null and most types are not read, but MAX_KEY, MIN_KEY, NULL and UNDEFINED are
     * consumed anyway, and DOCUMENT returns an empty model without reading. Types with no case
     * here, such as ARRAY or REGULAR_EXPRESSION, reach the exception.
     */
    private GloopObject getGloopObject(String name, BsonReader reader, boolean readValue) {
        switch (reader.getCurrentBsonType()) {
            case DOCUMENT:
                return new GloopModel(name, true);
            case BOOLEAN:
                return new GloopBoolean(name, readValue?reader.readBoolean():null);
            case BINARY:
                return new GloopByteArray(name, readValue?reader.readBinaryData().getData():null);
            case DATE_TIME:
                // BSON date-times are milliseconds since the epoch, which is what the Date
                // constructor takes.
                return new GloopDate(name, readValue?new Date(reader.readDateTime()):null);
            case DB_POINTER:
                // The driver's DB pointer object is kept as it is, inside an untyped property.
                return new GloopObjectObject(name, readValue?reader.readDBPointer():null);
            case DECIMAL128:
                return new GloopBigDecimal(name, readValue?reader.readDecimal128().bigDecimalValue():null);
            case DOUBLE:
                return new GloopDouble(name, readValue?reader.readDouble():null);
            case INT32:
                return new GloopInteger(name, readValue?reader.readInt32():null);
            case INT64:
                return new GloopLong(name, readValue?reader.readInt64():null);
            case JAVASCRIPT:
                return new GloopString(name, readValue?reader.readJavaScript():null);
            case JAVASCRIPT_WITH_SCOPE:
                return new GloopString(name, readValue?reader.readJavaScriptWithScope():null);
            case MAX_KEY:
                reader.readMaxKey();
                // These markers carry no payload, so after being read they become empty untyped
                // properties.
                return new GloopObjectObject(name);
            case MIN_KEY:
                reader.readMinKey();
                return new GloopObjectObject(name);
            case NULL:
                reader.readNull();
                return new GloopObjectObject(name);
            case OBJECT_ID:
                // The ObjectId is stored as its hexadecimal string, the same form getDocumentId
                // parses back.
                return new GloopString(name, readValue?reader.readObjectId().toString():null);
            case STRING:
                return new GloopString(name, readValue?reader.readString():null);
            case SYMBOL:
                return new GloopString(name, readValue?reader.readSymbol():null);
            case TIMESTAMP:
                // The timestamp is kept as its combined 64-bit value (seconds and increment),
                // boxed as a Long.
                return new GloopString(name, readValue?Long.valueOf(reader.readTimestamp().getValue()):null);
            case UNDEFINED:
                reader.readUndefined();
                return new GloopObjectObject(name);
        }
        throw new RuntimeException("Unknown type "+reader.getCurrentBsonType());
    }

    @Override
    public void encode(BsonWriter writer, GloopModel value, EncoderContext encoderContext) {
        // The root document is written without a name, since BSON gives the top-level document
        // none.
        writeObject(value, writer, false);
    }

    /**
     * Dispatches on the runtime type of object. The order of the checks matters: GloopModel is
     * itself a GloopObject and must be caught first, and array GloopObjects must be caught before
     * plain ones. writeName is true only for the properties of a document; the root and array
     * elements are written unnamed.
     */
    private void writeObject(Object object, BsonWriter writer, boolean writeName) {
        if (object instanceof GloopModel) {
            GloopModel model = (GloopModel)object;
            if (writeName) writer.writeName(model.getName());
            if (model.isArray()) {
                writer.writeStartArray();
                // An array model's value may be a Collection of models or a GloopCursor; any other
                // value produces an empty array.
                if (model.getValue() instanceof Collection) {
                    Collection<GloopModel> values = (Collection<GloopModel>) model.getValue();
                    if (values != null) for (GloopModel gloopModel : values) {
                        writeObject(gloopModel, writer, false);
                    }
                } else if (model.getValue() instanceof GloopCursor) {
                    // The cursor is read until hasNext returns false, and each record's value is
                    // written as one element.
                    GloopCursor cursor = (GloopCursor) model.getValue();
                    while (cursor.hasNext()) {
                        cursor.nextRecord();
                        writeObject(cursor.getValue(), writer, false);
                    }
                }
                writer.writeEndArray();
            } else {
                writer.writeStartDocument();

                // Properties are written in the model's own order, each under its name.
                for (GloopObject modelProperty : model.getGloopProperties()) {
                    writeObject(modelProperty, writer, true);
                }
                writer.writeEndDocument();
            }
        } else if (object instanceof GloopObject && ((GloopObject)object).isArray()) {
            GloopObject gloopObject = (GloopObject)object;
            // Array properties are written under their alias, whereas scalar properties below use
            // getName.
            if (writeName) writer.writeName(gloopObject.getAlias());
            writer.writeStartArray();
            // A list of values
            Collection<Object> values = (Collection<Object>) gloopObject.getValue();
            // A null list is written as an empty array.
            if (values != null) for (Object containedObject : values) {
                writeObject(containedObject, writer, false);
            }
            writer.writeEndArray();
        } else if (object instanceof GloopObject) {
            GloopObject gloopObject = (GloopObject)object;
            if (writeName) writer.writeName(gloopObject.getName());
            // A scalar property writes its name and then recurses on its raw value, which lands in
            // one of the Java type branches below.
            writeObject(gloopObject.getValue(), writer, false);
        } else if (object instanceof BigDecimal) {
            writer.writeDecimal128(new Decimal128((BigDecimal)object));
        } else if (object instanceof BigInteger) {
            // Written through BigDecimal, so a BigInteger beyond the long range keeps its value.
            writer.writeDecimal128(new Decimal128(new BigDecimal((BigInteger)object)));
        } else if (object instanceof Boolean) {
            writer.writeBoolean((Boolean)object);
        } else if (object instanceof Byte) {
            // Byte, Character and Short are all widened to INT32; a Character is written as its
            // numeric char value, so 'A' becomes 65.
            writer.writeInt32((Byte)object);
        } else if (object instanceof Character) {
            writer.writeInt32((Character)object);
        } else if (object instanceof Date) {
            writer.writeDateTime(((Date)object).getTime());
        } else if (object instanceof Double) {
            writer.writeDouble((Double)object);
        } else if (object instanceof Float) {
            // Float is widened to a BSON double.
            writer.writeDouble((Float)object);
        } else if (object instanceof Integer) {
            writer.writeInt32((Integer)object);
        } else if (object instanceof Long) {
            writer.writeInt64((Long)object);
        } else if (object instanceof Short) {
            writer.writeInt32((Short)object);
        } else if (object instanceof CharSequence) {
            // Any CharSequence, such as a StringBuilder, is written as its string form.
            writer.writeString(object.toString());
        } else if (object instanceof byte[]) {
            writer.writeBinaryData(new BsonBinary((byte[]) object));
        } else if (object != null) {
            // Any other Java type stops the encoding with an exception.
            throw new RuntimeException("Writing objects of type "+object.getClass().getName()+" not supported");
        } else {
            // A null value, including a scalar property whose value is null, becomes a BSON null.
            writer.writeNull();
        }
    }

    /**
     * Converts a BsonValue the caller already holds instead of reading from a stream. A DOCUMENT
     * yields an empty model without copying its fields, and any type not listed, such as ARRAY or
     * NULL, is wrapped unchanged in a GloopObjectObject.
     */
    public static GloopObject getGloopObject(String name, BsonValue value) {
        switch (value.getBsonType()) {
            case DOCUMENT:
                return new GloopModel(name, true);
            case BOOLEAN:
                return new GloopBoolean(name, ((BsonBoolean) value).getValue());
            case BINARY:
                return new GloopByteArray(name, ((BsonBinary)value).getData());
            case DATE_TIME:
                return new GloopDate(name, new Date(((BsonDateTime)value).getValue()));
            case DECIMAL128:
                return new GloopBigDecimal(name, ((BsonDecimal128)value).getValue().bigDecimalValue());
            case DOUBLE:
                return new GloopDouble(name, ((BsonDouble)value).getValue());
            case INT32:
                return new GloopInteger(name, ((BsonInt32)value).getValue());
            case INT64:
                return new GloopLong(name, ((BsonInt64)value).getValue());
            case JAVASCRIPT:
                return new GloopString(name, ((BsonJavaScript) value).getCode());
            case JAVASCRIPT_WITH_SCOPE:
                // Only the code is kept; the scope document is dropped.
                return new GloopString(name, ((BsonJavaScriptWithScope) value).getCode());
            case OBJECT_ID:
                return new GloopString(name, ((BsonObjectId) value).getValue().toString());
            case STRING:
                return new GloopString(name, ((BsonString) value).getValue());
            case SYMBOL:
                return new GloopString(name, ((BsonSymbol)value).getSymbol());
            case TIMESTAMP:
                // Stored as the timestamp's combined 64-bit value.
                return new GloopLong(name, ((BsonTimestamp)value).getValue());
        }
        return new GloopObjectObject(name, value);
    }

    @Override
    public GloopModel generateIdIfAbsentFromDocument(GloopModel document) {
        if (!document.hasProperty(ID)) {
            // If we have already added some properties then we insert the ID at the start
            if (!document.getGloopProperties().isEmpty()) {
                // The new ObjectId is inserted at index 0 so that "_id" comes first in the stored
                // document; for a model with fields name and age the order becomes _id, name, age.
                document.addChild(new GloopString(ID, new ObjectId().toString()), 0);
            } else {
                document.addChild(new GloopString(ID, new ObjectId().toString()));
            }
        } else if (document.get(ID) == null) {
            // The property exists but holds null, so a new id string replaces the null in place.
            document.put(ID, new ObjectId().toString());
        }
        return document;
    }

    @Override
    public boolean documentHasId(GloopModel document) {
        // Requires both the property and a non-null value, so a present but null "_id" counts as
        // absent.
        return document.hasProperty(ID) && document.get(ID) != null;
    }

    @Override
    public BsonValue getDocumentId(GloopModel document) {
        // Asking for the id can change the document, because "_id" is added when it is missing.
        if (!documentHasId(document)) generateIdIfAbsentFromDocument(document);
        // The stored value must be a 24-digit hex string, since it is cast to String and parsed as
        // an ObjectId.
        return new BsonObjectId(new ObjectId((String) document.get(ID)));
    }

}
