/*
 * Defines a versioned record with a current and a previous EvenClusterLoadState, plus the enum of
 * those states and the file descriptor that both depend on. Each state has two int64 timestamps
 * and an error string. The static block at the end of EvenClusterLoad builds the descriptor from
 * serialized data and then the accessor table from that descriptor; the enum, the message and the
 * builder all read these statics, so descriptor lookups and reflection need that block to have
 * run. Bytes come in through PARSER, whose constructor reads tag by tag into a fresh message,
 * while builders collect values through setters or mergeFrom and hand them to a new message in
 * buildPartial. writeTo and getSerializedSize emit, in field-number order, only fields that differ
 * from their defaults, followed by any unknown fields kept from parsing.
 */
package io.confluent.shaded.io.confluent.databalancer.record;

import io.confluent.shaded.com.google.protobuf.AbstractParser;
import io.confluent.shaded.com.google.protobuf.ByteString;
import io.confluent.shaded.com.google.protobuf.CodedInputStream;
import io.confluent.shaded.com.google.protobuf.CodedOutputStream;
import io.confluent.shaded.com.google.protobuf.Descriptors;
import io.confluent.shaded.com.google.protobuf.ExtensionRegistry;
import io.confluent.shaded.com.google.protobuf.ExtensionRegistryLite;
import io.confluent.shaded.com.google.protobuf.GeneratedMessageV3;
import io.confluent.shaded.com.google.protobuf.Internal;
import io.confluent.shaded.com.google.protobuf.InvalidProtocolBufferException;
import io.confluent.shaded.com.google.protobuf.Message;
import io.confluent.shaded.com.google.protobuf.MessageOrBuilder;
import io.confluent.shaded.com.google.protobuf.Parser;
import io.confluent.shaded.com.google.protobuf.ProtocolMessageEnum;
import io.confluent.shaded.com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Holder for the file descriptor, the message descriptor and the accessor table; the private
 * constructor means it has no instances, so everything is reached through static members and
 * nested types.
 */
public final class EvenClusterLoad {
  /**
   * Descriptor of the record message, set in the static block below as message type 0 of the file
   * descriptor; it is null until that block has run.
   */
  private static Descriptors.Descriptor
    internal_static_databalancer_EvenClusterLoadStateRecordProto_descriptor;
  /**
   * Reflection table for the record message, created in the static block from the descriptor and a
   * list of accessor name stems; ensureFieldAccessorsInitialized completes it on first use with
   * the message and builder classes.
   */
  private static
  GeneratedMessageV3.FieldAccessorTable
    internal_static_databalancer_EvenClusterLoadStateRecordProto_fieldAccessorTable;

  private EvenClusterLoad() {}
  /**
   * The file declares no extensions, so there is nothing to add to the registry.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    // The cast routes the call to the ExtensionRegistryLite overload above, which adds nothing, so
    // both overloads behave the same.
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
  /**
   * Protobuf enum {@code databalancer.EvenClusterLoadState}
   */
  public enum EvenClusterLoadState implements ProtocolMessageEnum {
    /**
     * none = 0;
     */
    none(0),
    /**
     * initializing = 1;
     */
    initializing(1),
    /**
     * balancing = 2;
     */
    balancing(2),
    /**
     * balanced = 3;
     */
    balanced(3),
    /**
     * balancing_failed = 4;
     */
    balancing_failed(4),
    /**
     * aborted = 5;
     */
    aborted(5),
    /**
     * disabled = 6;
     */
    disabled(6),
    /**
     * Stands for any wire number outside 0 to 6; forNumber never returns it, but the message and
     * builder getters map a null lookup to it, so a stored unknown number still yields a non-null
     * state.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>none = 0;</code>
     */
    public static final int none_VALUE = 0;
    /**
     * <code>initializing = 1;</code>
     */
    public static final int initializing_VALUE = 1;
    /**
     * <code>balancing = 2;</code>
     */
    public static final int balancing_VALUE = 2;
    /**
     * <code>balanced = 3;</code>
     */
    public static final int balanced_VALUE = 3;
    /**
     * <code>balancing_failed = 4;</code>
     */
    public static final int balancing_failed_VALUE = 4;
    /**
     * <code>aborted = 5;</code>
     */
    public static final int aborted_VALUE = 5;
    /**
     * <code>disabled = 6;</code>
     */
    public static final int disabled_VALUE = 6;


    @Override
    public final int getNumber() {
      // UNRECOGNIZED has no wire number of its own and its stored -1 is never handed out; passing
      // it to setCurrentState or setPreviousState therefore fails here with
      // IllegalArgumentException.
      if (this == UNRECOGNIZED) {
        throw new IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static EvenClusterLoadState valueOf(int value) {
      // Same lookup as forNumber, including the null result for unknown numbers; the message
      // getters call this deprecated alias and suppress the warning.
      return forNumber(value);
    }

    public static EvenClusterLoadState forNumber(int value) {
      // Maps a wire number to its constant; any other number, such as 7 or -1, gives null rather
      // than UNRECOGNIZED, leaving the caller to pick a fallback.
      switch (value) {
        case 0: return none;
        case 1: return initializing;
        case 2: return balancing;
        case 3: return balanced;
        case 4: return balancing_failed;
        case 5: return aborted;
        case 6: return disabled;
        default: return null;
      }
    }

    public static Internal.EnumLiteMap<EvenClusterLoadState>
        internalGetValueMap() {
      // Lets protobuf runtime code turn wire numbers into constants; the map below delegates to
      // forNumber, so unknown numbers come back as null here too.
      return internalValueMap;
    }
    private static final Internal.EnumLiteMap<
        EvenClusterLoadState> internalValueMap =
          new Internal.EnumLiteMap<EvenClusterLoadState>() {
            @Override
            public EvenClusterLoadState findValueByNumber(int number) {
              return EvenClusterLoadState.forNumber(number);
            }
          };

    @Override
    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // Descriptor values are looked up by ordinal, which lines up with the declaration order 0 to
      // 6 of the known constants; UNRECOGNIZED has ordinal 7, past the end of the descriptor's
      // seven values, so it is refused before the lookup.
      if (this == UNRECOGNIZED) {
        throw new IllegalStateException(
            "Can't get the descriptor of an unrecognized enum value.");
      }
      return getDescriptor().getValues().get(ordinal());
    }
    @Override
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      // The state enum is enum type 0 of the file descriptor, so this lookup needs the outer
      // static block to have built that descriptor.
      return EvenClusterLoad.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached copy of values() so valueOf(desc) does not allocate a new array on each call;
     * UNRECOGNIZED sits at its last index, 7.
     */
    private static final EvenClusterLoadState[] VALUES = values();

    public static EvenClusterLoadState valueOf(
        Descriptors.EnumValueDescriptor desc) {
      // A descriptor from another enum type is refused by an identity comparison with this enum's
      // descriptor.
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // An index of -1 maps to UNRECOGNIZED; any other index selects the constant at that position
      // in VALUES, for example index 2 gives balancing.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      return VALUES[desc.getIndex()];
    }

    /**
     * Wire number given in each constant's declaration; -1 for UNRECOGNIZED, which getNumber
     * refuses to return.
     */
    private final int value;

    EvenClusterLoadState(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:databalancer.EvenClusterLoadState)
  }

  public interface EvenClusterLoadStateRecordProtoOrBuilder extends
      // @@protoc_insertion_point(interface_extends:databalancer.EvenClusterLoadStateRecordProto)
      MessageOrBuilder {

    /**
     * <code>int32 version = 1;</code>
     * @return The version.
     */
    int getVersion();

    /**
     * <code>.databalancer.EvenClusterLoadState currentState = 2;</code>
     * @return The enum numeric value on the wire for currentState.
     */
    int getCurrentStateValue();
    /**
     * <code>.databalancer.EvenClusterLoadState currentState = 2;</code>
     * @return The currentState.
     */
    EvenClusterLoadState getCurrentState();

    /**
     * <code>int64 currentStateCreatedAt = 3;</code>
     * @return The currentStateCreatedAt.
     */
    long getCurrentStateCreatedAt();

    /**
     * <code>int64 currentStateLastUpdatedAt = 4;</code>
     * @return The currentStateLastUpdatedAt.
     */
    long getCurrentStateLastUpdatedAt();

    /**
     * <code>string currentStateError = 5;</code>
     * @return The currentStateError.
     */
    String getCurrentStateError();
    /**
     * <code>string currentStateError = 5;</code>
     * @return The bytes for currentStateError.
     */
    ByteString
        getCurrentStateErrorBytes();

    /**
     * <code>.databalancer.EvenClusterLoadState previousState = 6;</code>
     * @return The enum numeric value on the wire for previousState.
     */
    int getPreviousStateValue();
    /**
     * <code>.databalancer.EvenClusterLoadState previousState = 6;</code>
     * @return The previousState.
     */
    EvenClusterLoadState getPreviousState();

    /**
     * <code>int64 previousStateCreatedAt = 7;</code>
     * @return The previousStateCreatedAt.
     */
    long getPreviousStateCreatedAt();

    /**
     * <code>int64 previousStateLastUpdatedAt = 8;</code>
     * @return The previousStateLastUpdatedAt.
     */
    long getPreviousStateLastUpdatedAt();

    /**
     * <code>string previousStatusError = 9;</code>
     * @return The previousStatusError.
     */
    String getPreviousStatusError();
    /**
     * <code>string previousStatusError = 9;</code>
     * @return The bytes for previousStatusError.
     */
    ByteString
        getPreviousStatusErrorBytes();
  }
  /**
   * Protobuf type {@code databalancer.EvenClusterLoadStateRecordProto}
   */
  public static final class EvenClusterLoadStateRecordProto extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:databalancer.EvenClusterLoadStateRecordProto)
      EvenClusterLoadStateRecordProtoOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use EvenClusterLoadStateRecordProto.newBuilder() to construct.
    private EvenClusterLoadStateRecordProto(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    /**
     * Used for DEFAULT_INSTANCE and as the starting point of parsing: both enum fields start at 0
     * (none) and both strings start empty, while the int and long fields keep Java's zero
     * defaults.
     */
    private EvenClusterLoadStateRecordProto() {
      currentState_ = 0;
      currentStateError_ = "";
      previousState_ = 0;
      previousStatusError_ = "";
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      // Gives the protobuf runtime a fresh message of this type with every field at its default.
      return new EvenClusterLoadStateRecordProto();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Reads fields from the input until end of data or an end-group tag, overwriting the defaults
     * set by this(); if a field appears twice, the later value replaces the earlier one.
     */
    private EvenClusterLoadStateRecordProto(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      this();
      // A null registry is refused up front even though this message declares no extensions to
      // look up.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at end of input, which ends the loop. Every other tag is the field
          // number shifted left three bits plus the wire type: version is 1<<3|0 = 8, and
          // currentStateError is 5<<3|2 = 42, a length-delimited string.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 8: {

              version_ = input.readInt32();
              break;
            }
            case 16: {
              // The raw number is stored without checking it against the enum, so an unknown value
              // such as 9 is kept, written back out by writeTo, and reported as UNRECOGNIZED by
              // getCurrentState.
              int rawValue = input.readEnum();

              currentState_ = rawValue;
              break;
            }
            case 24: {

              currentStateCreatedAt_ = input.readInt64();
              break;
            }
            case 32: {

              currentStateLastUpdatedAt_ = input.readInt64();
              break;
            }
            case 42: {
              // readStringRequireUtf8 fails the parse with InvalidProtocolBufferException when the
              // bytes are not valid UTF-8, so a parsed error string can always be decoded by the
              // getters.
              String s = input.readStringRequireUtf8();

              currentStateError_ = s;
              break;
            }
            case 48: {
              // Same unchecked storage as currentState: any int read for field 6 is kept as is.
              int rawValue = input.readEnum();

              previousState_ = rawValue;
              break;
            }
            case 56: {

              previousStateCreatedAt_ = input.readInt64();
              break;
            }
            case 64: {

              previousStateLastUpdatedAt_ = input.readInt64();
              break;
            }
            case 74: {
              // Field 9 also requires valid UTF-8, so both error strings carry the same guarantee
              // after parsing.
              String s = input.readStringRequireUtf8();

              previousStatusError_ = s;
              break;
            }
            default: {
              // Any other tag, including fields this class does not declare, is kept in
              // unknownFields and re-emitted by writeTo; parseUnknownField returns false on an
              // end-group tag, which also ends the loop.
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // The partly filled message travels with the exception, so callers such as
        // Builder.mergeFrom can still use the fields read before the failure.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        // Plain I/O errors are wrapped, so this constructor throws only
        // InvalidProtocolBufferException, again with the partial message attached.
        throw new InvalidProtocolBufferException(
            e).setUnfinishedMessage(this);
      } finally {
        // Runs after success and failure alike, so even an unfinished message carries the unknown
        // fields gathered up to the point of failure.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return EvenClusterLoad.internal_static_databalancer_EvenClusterLoadStateRecordProto_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // The table is shared with the builder and filled on first use with this class and Builder;
      // reflective getField and setField calls depend on it.
      return EvenClusterLoad.internal_static_databalancer_EvenClusterLoadStateRecordProto_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              EvenClusterLoadStateRecordProto.class, Builder.class);
    }

    public static final int VERSION_FIELD_NUMBER = 1;
    private int version_;
    /**
     * <code>int32 version = 1;</code>
     * @return The version.
     */
    @Override
    public int getVersion() {
      return version_;
    }

    public static final int CURRENTSTATE_FIELD_NUMBER = 2;
    private int currentState_;
    /**
     * <code>.databalancer.EvenClusterLoadState currentState = 2;</code>
     * @return The enum numeric value on the wire for currentState.
     */
    @Override public int getCurrentStateValue() {
      return currentState_;
    }
    /**
     * <code>.databalancer.EvenClusterLoadState currentState = 2;</code>
     * @return The currentState.
     */
    @Override public EvenClusterLoadState getCurrentState() {
      // A null lookup for an unknown stored number becomes UNRECOGNIZED, while
      // getCurrentStateValue still returns the raw number, for example 9.
      @SuppressWarnings("deprecation")
      EvenClusterLoadState result = EvenClusterLoadState.valueOf(currentState_);
      return result == null ? EvenClusterLoadState.UNRECOGNIZED : result;
    }

    public static final int CURRENTSTATECREATEDAT_FIELD_NUMBER = 3;
    private long currentStateCreatedAt_;
    /**
     * <code>int64 currentStateCreatedAt = 3;</code>
     * @return The currentStateCreatedAt.
     */
    @Override
    public long getCurrentStateCreatedAt() {
      return currentStateCreatedAt_;
    }

    public static final int CURRENTSTATELASTUPDATEDAT_FIELD_NUMBER = 4;
    private long currentStateLastUpdatedAt_;
    /**
     * <code>int64 currentStateLastUpdatedAt = 4;</code>
     * @return The currentStateLastUpdatedAt.
     */
    @Override
    public long getCurrentStateLastUpdatedAt() {
      return currentStateLastUpdatedAt_;
    }

    public static final int CURRENTSTATEERROR_FIELD_NUMBER = 5;
    /**
     * Holds either a String or a ByteString: parsing stores a String, but a builder can pass in a
     * ByteString. Each getter converts to the form it needs and caches it in place, and volatile
     * makes the swapped reference visible to other threads.
     */
    private volatile Object currentStateError_;
    /**
     * <code>string currentStateError = 5;</code>
     * @return The currentStateError.
     */
    @Override
    public String getCurrentStateError() {
      // A ByteString is decoded once as UTF-8 and replaced by the String, so later calls return
      // the cached String without decoding again.
      Object ref = currentStateError_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        currentStateError_ = s;
        return s;
      }
    }
    /**
     * <code>string currentStateError = 5;</code>
     * @return The bytes for currentStateError.
     */
    @Override
    public ByteString
        getCurrentStateErrorBytes() {
      Object ref = currentStateError_;
      // The reverse cache: the String is encoded to UTF-8 once and the ByteString replaces it, so
      // later byte requests reuse it; the text itself does not change.
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        currentStateError_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int PREVIOUSSTATE_FIELD_NUMBER = 6;
    private int previousState_;
    /**
     * <code>.databalancer.EvenClusterLoadState previousState = 6;</code>
     * @return The enum numeric value on the wire for previousState.
     */
    @Override public int getPreviousStateValue() {
      return previousState_;
    }
    /**
     * <code>.databalancer.EvenClusterLoadState previousState = 6;</code>
     * @return The previousState.
     */
    @Override public EvenClusterLoadState getPreviousState() {
      @SuppressWarnings("deprecation")
      EvenClusterLoadState result = EvenClusterLoadState.valueOf(previousState_);
      return result == null ? EvenClusterLoadState.UNRECOGNIZED : result;
    }

    public static final int PREVIOUSSTATECREATEDAT_FIELD_NUMBER = 7;
    private long previousStateCreatedAt_;
    /**
     * <code>int64 previousStateCreatedAt = 7;</code>
     * @return The previousStateCreatedAt.
     */
    @Override
    public long getPreviousStateCreatedAt() {
      return previousStateCreatedAt_;
    }

    public static final int PREVIOUSSTATELASTUPDATEDAT_FIELD_NUMBER = 8;
    private long previousStateLastUpdatedAt_;
    /**
     * <code>int64 previousStateLastUpdatedAt = 8;</code>
     * @return The previousStateLastUpdatedAt.
     */
    @Override
    public long getPreviousStateLastUpdatedAt() {
      return previousStateLastUpdatedAt_;
    }

    public static final int PREVIOUSSTATUSERROR_FIELD_NUMBER = 9;
    /**
     * Same String-or-ByteString holder as currentStateError_, with the same lazy conversion in
     * both getters below.
     */
    private volatile Object previousStatusError_;
    /**
     * <code>string previousStatusError = 9;</code>
     * @return The previousStatusError.
     */
    @Override
    public String getPreviousStatusError() {
      Object ref = previousStatusError_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        previousStatusError_ = s;
        return s;
      }
    }
    /**
     * <code>string previousStatusError = 9;</code>
     * @return The bytes for previousStatusError.
     */
    @Override
    public ByteString
        getPreviousStatusErrorBytes() {
      Object ref = previousStatusError_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        previousStatusError_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Memo of the initialization check: -1 means not yet checked, 1 means initialized and 0 means
     * not initialized.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // The message has no required fields, so nothing can fail the check and the first call
      // caches true.
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Each field is written only when it differs from its default (0, none or empty), so a
      // default value costs no bytes and a reader rebuilds the same default; fields go out in
      // field-number order.
      if (version_ != 0) {
        output.writeInt32(1, version_);
      }
      // none has number 0, so this is the same test as a check against 0; an unknown raw number
      // such as 9 is still written.
      if (currentState_ != EvenClusterLoadState.none.getNumber()) {
        output.writeEnum(2, currentState_);
      }
      if (currentStateCreatedAt_ != 0L) {
        output.writeInt64(3, currentStateCreatedAt_);
      }
      if (currentStateLastUpdatedAt_ != 0L) {
        output.writeInt64(4, currentStateLastUpdatedAt_);
      }
      // isStringEmpty works on either form the field may hold, so this test does not force a
      // conversion between String and ByteString.
      if (!GeneratedMessageV3.isStringEmpty(currentStateError_)) {
        GeneratedMessageV3.writeString(output, 5, currentStateError_);
      }
      if (previousState_ != EvenClusterLoadState.none.getNumber()) {
        output.writeEnum(6, previousState_);
      }
      if (previousStateCreatedAt_ != 0L) {
        output.writeInt64(7, previousStateCreatedAt_);
      }
      if (previousStateLastUpdatedAt_ != 0L) {
        output.writeInt64(8, previousStateLastUpdatedAt_);
      }
      if (!GeneratedMessageV3.isStringEmpty(previousStatusError_)) {
        GeneratedMessageV3.writeString(output, 9, previousStatusError_);
      }
      // Unknown fields kept from parsing go last, so data for fields this class does not declare
      // passes through a parse and re-serialize unchanged.
      unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      // memoizedSize is -1 until the first computation and holds the cached total after that; the
      // lazy string caching in the getters changes only the representation, never the encoded
      // size.
      if (size != -1) return size;

      size = 0;
      // Mirrors the conditions in writeTo one for one, so the computed size equals the bytes
      // written. For example, version 3 costs two bytes: one for tag 8 and one for the varint 3. A
      // size that disagrees with writeTo would corrupt length-prefixed output.
      if (version_ != 0) {
        size += CodedOutputStream
          .computeInt32Size(1, version_);
      }
      if (currentState_ != EvenClusterLoadState.none.getNumber()) {
        size += CodedOutputStream
          .computeEnumSize(2, currentState_);
      }
      if (currentStateCreatedAt_ != 0L) {
        size += CodedOutputStream
          .computeInt64Size(3, currentStateCreatedAt_);
      }
      if (currentStateLastUpdatedAt_ != 0L) {
        size += CodedOutputStream
          .computeInt64Size(4, currentStateLastUpdatedAt_);
      }
      if (!GeneratedMessageV3.isStringEmpty(currentStateError_)) {
        size += GeneratedMessageV3.computeStringSize(5, currentStateError_);
      }
      if (previousState_ != EvenClusterLoadState.none.getNumber()) {
        size += CodedOutputStream
          .computeEnumSize(6, previousState_);
      }
      if (previousStateCreatedAt_ != 0L) {
        size += CodedOutputStream
          .computeInt64Size(7, previousStateCreatedAt_);
      }
      if (previousStateLastUpdatedAt_ != 0L) {
        size += CodedOutputStream
          .computeInt64Size(8, previousStateLastUpdatedAt_);
      }
      if (!GeneratedMessageV3.isStringEmpty(previousStatusError_)) {
        size += GeneratedMessageV3.computeStringSize(9, previousStatusError_);
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      // Objects of another type fall back to the inherited equality instead of returning false
      // directly.
      if (!(obj instanceof EvenClusterLoadStateRecordProto)) {
        return super.equals(obj);
      }
      EvenClusterLoadStateRecordProto other = (EvenClusterLoadStateRecordProto) obj;

      if (getVersion()
          != other.getVersion()) return false;
      // Enums compare by raw number, so messages holding unknown numbers 7 and 9 are unequal even
      // though both getters report UNRECOGNIZED.
      if (currentState_ != other.currentState_) return false;
      if (getCurrentStateCreatedAt()
          != other.getCurrentStateCreatedAt()) return false;
      if (getCurrentStateLastUpdatedAt()
          != other.getCurrentStateLastUpdatedAt()) return false;
      // Strings compare by decoded value, so a side holding a String and a side holding a
      // ByteString of the same text are equal.
      if (!getCurrentStateError()
          .equals(other.getCurrentStateError())) return false;
      if (previousState_ != other.previousState_) return false;
      if (getPreviousStateCreatedAt()
          != other.getPreviousStateCreatedAt()) return false;
      if (getPreviousStateLastUpdatedAt()
          != other.getPreviousStateLastUpdatedAt()) return false;
      if (!getPreviousStatusError()
          .equals(other.getPreviousStatusError())) return false;
      // Unknown fields take part, so two messages equal in every declared field still differ if
      // only one of them carried extra parsed data.
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // memoizedHashCode is 0 until computed; a hash that happens to work out to 0 is simply
      // recomputed on each call.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Starting from 41, the descriptor is mixed in first. Each field then adds its field number
      // with factor 37 and its value with factor 53: for a running hash h and version 3, the step
      // gives 53*(37*h+1)+3. Unknown fields come last, so the hash covers the same data that
      // equals compares.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + VERSION_FIELD_NUMBER;
      hash = (53 * hash) + getVersion();
      hash = (37 * hash) + CURRENTSTATE_FIELD_NUMBER;
      hash = (53 * hash) + currentState_;
      hash = (37 * hash) + CURRENTSTATECREATEDAT_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getCurrentStateCreatedAt());
      hash = (37 * hash) + CURRENTSTATELASTUPDATEDAT_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getCurrentStateLastUpdatedAt());
      hash = (37 * hash) + CURRENTSTATEERROR_FIELD_NUMBER;
      hash = (53 * hash) + getCurrentStateError().hashCode();
      hash = (37 * hash) + PREVIOUSSTATE_FIELD_NUMBER;
      hash = (53 * hash) + previousState_;
      hash = (37 * hash) + PREVIOUSSTATECREATEDAT_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getPreviousStateCreatedAt());
      hash = (37 * hash) + PREVIOUSSTATELASTUPDATEDAT_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getPreviousStateLastUpdatedAt());
      hash = (37 * hash) + PREVIOUSSTATUSERROR_FIELD_NUMBER;
      hash = (53 * hash) + getPreviousStatusError().hashCode();
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static EvenClusterLoadStateRecordProto parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      // Each byte-based overload hands the data to PARSER, which builds the message through the
      // tag-reading constructor and throws InvalidProtocolBufferException on malformed input.
      return PARSER.parseFrom(data);
    }
    public static EvenClusterLoadStateRecordProto parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static EvenClusterLoadStateRecordProto parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static EvenClusterLoadStateRecordProto parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static EvenClusterLoadStateRecordProto parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static EvenClusterLoadStateRecordProto parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static EvenClusterLoadStateRecordProto parseFrom(InputStream input)
        throws IOException {
      // The stream overloads go through parseWithIOException, so a plain I/O error from the stream
      // reaches the caller as IOException rather than being wrapped.
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static EvenClusterLoadStateRecordProto parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static EvenClusterLoadStateRecordProto parseDelimitedFrom(InputStream input)
        throws IOException {
      // Reads a varint length prefix and then exactly that many bytes, so several records can
      // follow one another on the same stream.
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static EvenClusterLoadStateRecordProto parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static EvenClusterLoadStateRecordProto parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static EvenClusterLoadStateRecordProto parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // A new builder starts from the default instance, so all its fields begin at 0, none or
      // empty.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(EvenClusterLoadStateRecordProto prototype) {
      // Copies the prototype's non-default fields and its unknown fields into a fresh builder,
      // following mergeFrom's rules.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance has nothing to merge, so it gets a bare builder; any other message is
      // copied with mergeFrom.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // Builder bound to the given parent through the inherited constructor; the rest of its state
      // starts empty, as in the no-argument constructor.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code databalancer.EvenClusterLoadStateRecordProto}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:databalancer.EvenClusterLoadStateRecordProto)
        EvenClusterLoadStateRecordProtoOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return EvenClusterLoad.internal_static_databalancer_EvenClusterLoadStateRecordProto_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return EvenClusterLoad.internal_static_databalancer_EvenClusterLoadStateRecordProto_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                EvenClusterLoadStateRecordProto.class, Builder.class);
      }

      // Construct using EvenClusterLoadStateRecordProto.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        // The message has no message-typed fields, so even when alwaysUseFieldBuilders is set
        // there are no field builders to create and the body stays empty.
        if (GeneratedMessageV3
                .alwaysUseFieldBuilders) {
        }
      }
      @Override
      public Builder clear() {
        // After the inherited state is cleared, every field returns to the same defaults the
        // private message constructor sets, so a cleared builder builds a message equal to the
        // default instance.
        super.clear();
        version_ = 0;

        currentState_ = 0;

        currentStateCreatedAt_ = 0L;

        currentStateLastUpdatedAt_ = 0L;

        currentStateError_ = "";

        previousState_ = 0;

        previousStateCreatedAt_ = 0L;

        previousStateLastUpdatedAt_ = 0L;

        previousStatusError_ = "";

        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return EvenClusterLoad.internal_static_databalancer_EvenClusterLoadStateRecordProto_descriptor;
      }

      @Override
      public EvenClusterLoadStateRecordProto getDefaultInstanceForType() {
        return EvenClusterLoadStateRecordProto.getDefaultInstance();
      }

      @Override
      public EvenClusterLoadStateRecordProto build() {
        EvenClusterLoadStateRecordProto result = buildPartial();
        // Because isInitialized always returns true for this message, build never throws here and
        // behaves like buildPartial.
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public EvenClusterLoadStateRecordProto buildPartial() {
        // Copies each value into a new message. A string field passes on whichever String or
        // ByteString the builder holds, and both are immutable, so later builder changes do not
        // affect the built message and the builder stays usable.
        EvenClusterLoadStateRecordProto result = new EvenClusterLoadStateRecordProto(this);
        result.version_ = version_;
        result.currentState_ = currentState_;
        result.currentStateCreatedAt_ = currentStateCreatedAt_;
        result.currentStateLastUpdatedAt_ = currentStateLastUpdatedAt_;
        result.currentStateError_ = currentStateError_;
        result.previousState_ = previousState_;
        result.previousStateCreatedAt_ = previousStateCreatedAt_;
        result.previousStateLastUpdatedAt_ = previousStateLastUpdatedAt_;
        result.previousStatusError_ = previousStatusError_;
        onBuilt();
        return result;
      }

      @Override
      public Builder clone() {
        return super.clone();
      }
      @Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return super.setField(field, value);
      }
      @Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(Message other) {
        // A message of this exact type takes the typed path below; any other Message goes through
        // the inherited reflection-based merge.
        if (other instanceof EvenClusterLoadStateRecordProto) {
          return mergeFrom((EvenClusterLoadStateRecordProto)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(EvenClusterLoadStateRecordProto other) {
        // Merging the default instance changes nothing, so it is skipped with an identity check.
        if (other == EvenClusterLoadStateRecordProto.getDefaultInstance()) return this;
        // Only non-default fields overwrite the builder, so merging cannot reset a field to 0,
        // none or empty. For example, a builder with version 5 merged with a message holding
        // version 0 keeps 5; the clear methods are the way to reset a field.
        if (other.getVersion() != 0) {
          setVersion(other.getVersion());
        }
        if (other.currentState_ != 0) {
          setCurrentStateValue(other.getCurrentStateValue());
        }
        if (other.getCurrentStateCreatedAt() != 0L) {
          setCurrentStateCreatedAt(other.getCurrentStateCreatedAt());
        }
        if (other.getCurrentStateLastUpdatedAt() != 0L) {
          setCurrentStateLastUpdatedAt(other.getCurrentStateLastUpdatedAt());
        }
        if (!other.getCurrentStateError().isEmpty()) {
          // The raw String or ByteString is copied as held; the isEmpty test above may already
          // have decoded the source's bytes into its cache.
          currentStateError_ = other.currentStateError_;
          onChanged();
        }
        if (other.previousState_ != 0) {
          setPreviousStateValue(other.getPreviousStateValue());
        }
        if (other.getPreviousStateCreatedAt() != 0L) {
          setPreviousStateCreatedAt(other.getPreviousStateCreatedAt());
        }
        if (other.getPreviousStateLastUpdatedAt() != 0L) {
          setPreviousStateLastUpdatedAt(other.getPreviousStateLastUpdatedAt());
        }
        if (!other.getPreviousStatusError().isEmpty()) {
          previousStatusError_ = other.previousStatusError_;
          onChanged();
        }
        // Unknown fields are combined with the builder's rather than replacing them, and onChanged
        // runs even when no declared field was copied.
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // No required fields exist, so a builder is always ready to build.
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        EvenClusterLoadStateRecordProto parsedMessage = null;
        try {
          // Parses a whole message, then merges it into this builder with the non-default-only
          // rules of mergeFrom.
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // On failure, the fields read before the error are recovered from the exception, and the
          // finally block still merges them before the exception propagates, unwrapped to its
          // IOException cause when it wrapped one.
          parsedMessage = (EvenClusterLoadStateRecordProto) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      private int version_ ;
      /**
       * <code>int32 version = 1;</code>
       * @return The version.
       */
      @Override
      public int getVersion() {
        return version_;
      }
      /**
       * <code>int32 version = 1;</code>
       * @param value The version to set.
       * @return This builder for chaining.
       */
      public Builder setVersion(int value) {
        
        version_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int32 version = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearVersion() {
        
        version_ = 0;
        onChanged();
        return this;
      }

      private int currentState_ = 0;
      /**
       * <code>.databalancer.EvenClusterLoadState currentState = 2;</code>
       * @return The enum numeric value on the wire for currentState.
       */
      @Override public int getCurrentStateValue() {
        return currentState_;
      }
      /**
       * <code>.databalancer.EvenClusterLoadState currentState = 2;</code>
       * @param value The enum numeric value on the wire for currentState to set.
       * @return This builder for chaining.
       */
      public Builder setCurrentStateValue(int value) {
        
        // Any int is accepted without checking it against the enum, so an unknown number can be
        // stored and will later read back as UNRECOGNIZED.
        currentState_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.databalancer.EvenClusterLoadState currentState = 2;</code>
       * @return The currentState.
       */
      @Override
      public EvenClusterLoadState getCurrentState() {
        @SuppressWarnings("deprecation")
        EvenClusterLoadState result = EvenClusterLoadState.valueOf(currentState_);
        return result == null ? EvenClusterLoadState.UNRECOGNIZED : result;
      }
      /**
       * <code>.databalancer.EvenClusterLoadState currentState = 2;</code>
       * @param value The currentState to set.
       * @return This builder for chaining.
       */
      public Builder setCurrentState(EvenClusterLoadState value) {
        // null is refused here; UNRECOGNIZED is refused as well, because getNumber throws
        // IllegalArgumentException for it.
        if (value == null) {
          throw new NullPointerException();
        }
        
        currentState_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.databalancer.EvenClusterLoadState currentState = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearCurrentState() {
        
        currentState_ = 0;
        onChanged();
        return this;
      }

      private long currentStateCreatedAt_ ;
      /**
       * <code>int64 currentStateCreatedAt = 3;</code>
       * @return The currentStateCreatedAt.
       */
      @Override
      public long getCurrentStateCreatedAt() {
        return currentStateCreatedAt_;
      }
      /**
       * <code>int64 currentStateCreatedAt = 3;</code>
       * @param value The currentStateCreatedAt to set.
       * @return This builder for chaining.
       */
      public Builder setCurrentStateCreatedAt(long value) {
        
        currentStateCreatedAt_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int64 currentStateCreatedAt = 3;</code>
       * @return This builder for chaining.
       */
      public Builder clearCurrentStateCreatedAt() {
        
        currentStateCreatedAt_ = 0L;
        onChanged();
        return this;
      }

      private long currentStateLastUpdatedAt_ ;
      /**
       * <code>int64 currentStateLastUpdatedAt = 4;</code>
       * @return The currentStateLastUpdatedAt.
       */
      @Override
      public long getCurrentStateLastUpdatedAt() {
        return currentStateLastUpdatedAt_;
      }
      /**
       * <code>int64 currentStateLastUpdatedAt = 4;</code>
       * @param value The currentStateLastUpdatedAt to set.
       * @return This builder for chaining.
       */
      public Builder setCurrentStateLastUpdatedAt(long value) {
        
        currentStateLastUpdatedAt_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int64 currentStateLastUpdatedAt = 4;</code>
       * @return This builder for chaining.
       */
      public Builder clearCurrentStateLastUpdatedAt() {
        
        currentStateLastUpdatedAt_ = 0L;
        onChanged();
        return this;
      }

      /**
       * Same String-or-ByteString holder as the message field, with lazy conversion in both
       * getters, though this field is not declared volatile.
       */
      private Object currentStateError_ = "";
      /**
       * <code>string currentStateError = 5;</code>
       * @return The currentStateError.
       */
      @Override
      public String getCurrentStateError() {
        Object ref = currentStateError_;
        if (!(ref instanceof String)) {
          ByteString bs =
              (ByteString) ref;
          String s = bs.toStringUtf8();
          currentStateError_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string currentStateError = 5;</code>
       * @return The bytes for currentStateError.
       */
      @Override
      public ByteString
          getCurrentStateErrorBytes() {
        Object ref = currentStateError_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          currentStateError_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>string currentStateError = 5;</code>
       * @param value The currentStateError to set.
       * @return This builder for chaining.
       */
      public Builder setCurrentStateError(
          String value) {
        // null is refused so the field always holds a String or ByteString, which the getters and
        // isStringEmpty expect.
        if (value == null) {
    throw new NullPointerException();
  }
  
        currentStateError_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>string currentStateError = 5;</code>
       * @return This builder for chaining.
       */
      public Builder clearCurrentStateError() {
        
        // Resets to the default instance's value, which is the empty string set by the message's
        // no-argument constructor.
        currentStateError_ = getDefaultInstance().getCurrentStateError();
        onChanged();
        return this;
      }
      /**
       * <code>string currentStateError = 5;</code>
       * @param value The bytes for currentStateError to set.
       * @return This builder for chaining.
       */
      public Builder setCurrentStateErrorBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  // Bytes that are not valid UTF-8 are refused here, which keeps the same guarantee the parser
  // enforces with readStringRequireUtf8.
  checkByteStringIsUtf8(value);
        
        currentStateError_ = value;
        onChanged();
        return this;
      }

      private int previousState_ = 0;
      /**
       * <code>.databalancer.EvenClusterLoadState previousState = 6;</code>
       * @return The enum numeric value on the wire for previousState.
       */
      @Override public int getPreviousStateValue() {
        return previousState_;
      }
      /**
       * <code>.databalancer.EvenClusterLoadState previousState = 6;</code>
       * @param value The enum numeric value on the wire for previousState to set.
       * @return This builder for chaining.
       */
      public Builder setPreviousStateValue(int value) {
        
        // Stores any int without an enum check, as setCurrentStateValue does.
        previousState_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>.databalancer.EvenClusterLoadState previousState = 6;</code>
       * @return The previousState.
       */
      @Override
      public EvenClusterLoadState getPreviousState() {
        @SuppressWarnings("deprecation")
        EvenClusterLoadState result = EvenClusterLoadState.valueOf(previousState_);
        return result == null ? EvenClusterLoadState.UNRECOGNIZED : result;
      }
      /**
       * <code>.databalancer.EvenClusterLoadState previousState = 6;</code>
       * @param value The previousState to set.
       * @return This builder for chaining.
       */
      public Builder setPreviousState(EvenClusterLoadState value) {
        // Both null and UNRECOGNIZED are refused, the latter through getNumber throwing.
        if (value == null) {
          throw new NullPointerException();
        }
        
        previousState_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>.databalancer.EvenClusterLoadState previousState = 6;</code>
       * @return This builder for chaining.
       */
      public Builder clearPreviousState() {
        
        previousState_ = 0;
        onChanged();
        return this;
      }

      private long previousStateCreatedAt_ ;
      /**
       * <code>int64 previousStateCreatedAt = 7;</code>
       * @return The previousStateCreatedAt.
       */
      @Override
      public long getPreviousStateCreatedAt() {
        return previousStateCreatedAt_;
      }
      /**
       * <code>int64 previousStateCreatedAt = 7;</code>
       * @param value The previousStateCreatedAt to set.
       * @return This builder for chaining.
       */
      public Builder setPreviousStateCreatedAt(long value) {
        
        previousStateCreatedAt_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int64 previousStateCreatedAt = 7;</code>
       * @return This builder for chaining.
       */
      public Builder clearPreviousStateCreatedAt() {
        
        previousStateCreatedAt_ = 0L;
        onChanged();
        return this;
      }

      private long previousStateLastUpdatedAt_ ;
      /**
       * <code>int64 previousStateLastUpdatedAt = 8;</code>
       * @return The previousStateLastUpdatedAt.
       */
      @Override
      public long getPreviousStateLastUpdatedAt() {
        return previousStateLastUpdatedAt_;
      }
      /**
       * <code>int64 previousStateLastUpdatedAt = 8;</code>
       * @param value The previousStateLastUpdatedAt to set.
       * @return This builder for chaining.
       */
      public Builder setPreviousStateLastUpdatedAt(long value) {
        
        previousStateLastUpdatedAt_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>int64 previousStateLastUpdatedAt = 8;</code>
       * @return This builder for chaining.
       */
      public Builder clearPreviousStateLastUpdatedAt() {
        
        previousStateLastUpdatedAt_ = 0L;
        onChanged();
        return this;
      }

      /**
       * Holds a String or a ByteString for field 9 and converts lazily in the getters below.
       */
      private Object previousStatusError_ = "";
      /**
       * <code>string previousStatusError = 9;</code>
       * @return The previousStatusError.
       */
      @Override
      public String getPreviousStatusError() {
        Object ref = previousStatusError_;
        if (!(ref instanceof String)) {
          ByteString bs =
              (ByteString) ref;
          String s = bs.toStringUtf8();
          previousStatusError_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string previousStatusError = 9;</code>
       * @return The bytes for previousStatusError.
       */
      @Override
      public ByteString
          getPreviousStatusErrorBytes() {
        Object ref = previousStatusError_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          previousStatusError_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>string previousStatusError = 9;</code>
       * @param value The previousStatusError to set.
       * @return This builder for chaining.
       */
      public Builder setPreviousStatusError(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  
        previousStatusError_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>string previousStatusError = 9;</code>
       * @return This builder for chaining.
       */
      public Builder clearPreviousStatusError() {
        
        // Resets to the empty string held by the default instance.
        previousStatusError_ = getDefaultInstance().getPreviousStatusError();
        onChanged();
        return this;
      }
      /**
       * <code>string previousStatusError = 9;</code>
       * @param value The bytes for previousStatusError to set.
       * @return This builder for chaining.
       */
      public Builder setPreviousStatusErrorBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  // Refuses bytes that are not valid UTF-8, matching the parse-time check for field 9.
  checkByteStringIsUtf8(value);
        
        previousStatusError_ = value;
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        // Only narrows the return type to Builder so calls can be chained; the work is inherited.
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:databalancer.EvenClusterLoadStateRecordProto)
    }

    // @@protoc_insertion_point(class_scope:databalancer.EvenClusterLoadStateRecordProto)
    private static final EvenClusterLoadStateRecordProto DEFAULT_INSTANCE;
    static {
      // The single empty message returned by getDefaultInstance; newBuilder starts from it, and
      // mergeFrom and toBuilder compare against it by identity.
      DEFAULT_INSTANCE = new EvenClusterLoadStateRecordProto();
    }

    public static EvenClusterLoadStateRecordProto getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static final Parser<EvenClusterLoadStateRecordProto>
        PARSER = new AbstractParser<EvenClusterLoadStateRecordProto>() {
      @Override
      public EvenClusterLoadStateRecordProto parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        // Every parse path ends here, in the tag-reading constructor; as a partial parse it makes
        // no initialization check itself.
        return new EvenClusterLoadStateRecordProto(input, extensionRegistry);
      }
    };

    public static Parser<EvenClusterLoadStateRecordProto> parser() {
      return PARSER;
    }

    @Override
    public Parser<EvenClusterLoadStateRecordProto> getParserForType() {
      return PARSER;
    }

    @Override
    public EvenClusterLoadStateRecordProto getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  public static Descriptors.FileDescriptor
      getDescriptor() {
    // Returns the file descriptor built by the static block below; the nested types' getDescriptor
    // methods all read through it.
    return descriptor;
  }
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized description of the file's message and enum in protobuf's descriptor format, from
    // which the descriptor objects are rebuilt at class initialization.
    String[] descriptorData = {
      "\n\"databalancer/EvenClusterLoad.proto\022\014da" +
      "tabalancer\"\345\002\n\037EvenClusterLoadStateRecor" +
      "dProto\022\017\n\007version\030\001 \001(\005\0228\n\014currentState" +
      "\030\002 \001(\0162\".databalancer.EvenClusterLoadSta" +
      "te\022\035\n\025currentStateCreatedAt\030\003 \001(\003\022!\n\031cur" +
      "rentStateLastUpdatedAt\030\004 \001(\003\022\031\n\021currentS" +
      "tateError\030\005 \001(\t\0229\n\rpreviousState\030\006 \001(\0162\"" +
      ".databalancer.EvenClusterLoadState\022\036\n\026pr" +
      "eviousStateCreatedAt\030\007 \001(\003\022\"\n\032previousS" +
      "tateLastUpdatedAt\030\010 \001(\003\022\033\n\023previousStatu" +
      "sError\030\t \001(\t*\200\001\n\024EvenClusterLoadState\022\010\n" +
      "\004none\020\000\022\020\n\finitializing\020\001\022\r\n\tbalancing\020\002" +
      "\022\014\n\010balanced\020\003\022\024\n\020balancing_failed\020\004\022\013\n" +
      "\007aborted\020\005\022\014\n\010disabled\020\006B\"\n io.confluent" +
      ".databalancer.recordb\006proto3"
    };
    // Rebuilds the file descriptor from the serialized data; the empty array means the file
    // imports no other descriptors.
    descriptor = Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        });
    // The record message is message type 0 of the file, just as the state enum is enum type 0.
    internal_static_databalancer_EvenClusterLoadStateRecordProto_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The name stems follow the descriptor's field order, fields 1 to 9; the reflection table
    // pairs each stem with the matching get and set methods on the message and builder, so an
    // accessor renamed without updating this list breaks reflective access.
    internal_static_databalancer_EvenClusterLoadStateRecordProto_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
  internal_static_databalancer_EvenClusterLoadStateRecordProto_descriptor,
        new String[] { "Version", "CurrentState", "CurrentStateCreatedAt", "CurrentStateLastUpdatedAt", "CurrentStateError", "PreviousState", "PreviousStateCreatedAt", "PreviousStateLastUpdatedAt", "PreviousStatusError", });
  }


}
