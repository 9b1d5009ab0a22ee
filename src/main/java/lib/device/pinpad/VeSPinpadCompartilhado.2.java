/*
 * Defines the exception hierarchy for pinpad failures as static classes nested inside a
 * VBIDevicePinpad subclass. Every type descends from VeSPinpadCompartilhadoException, which passes
 * its message, cause or numeric code up to VeSException. Two intermediate branches group related
 * failures so that one catch clause covers a whole group: VeSPinpadCompartilhadoChipCardUserError
 * for chip card conditions and VeSPinpadCompartilhadoCommunicationErrorException for link
 * failures. All other types extend the root directly, so only the root or their own type catches
 * them. Java rejects a catch clause for a subtype placed after a clause for its parent, so list
 * subtypes first.
 */
package lib.device.pinpad;
import lib.device.VBIDevicePinpad;
import lib.type.VeSException;

/**
 * The body holds only nested static exception types. Code refers to them as
 * VeSPinpadCompartilhado.X, and because they are static they can be created without a pinpad
 * instance.
 */
public class VeSPinpadCompartilhado extends VBIDevicePinpad {

  /**
   * Root of the hierarchy: catching it catches every exception below. Its four constructors match
   * VeSException's, so a subclass can pass a message, a wrapped cause, both, or a message with an
   * int code.
   */
  public static class VeSPinpadCompartilhadoException extends VeSException {

    public VeSPinpadCompartilhadoException(final String as_message) {
      super(as_message);
    }

    public VeSPinpadCompartilhadoException(final Throwable ao_cause) {
      super(ao_cause);
    }

    public VeSPinpadCompartilhadoException(final String as_message, final Throwable ao_cause) {
      super(as_message, ao_cause);
    }

    /**
     * Only the root offers the code form, and no subclass exposes it. A numeric code therefore
     * reaches VeSException only when this root type itself is thrown.
     */
    public VeSPinpadCompartilhadoException(final String as_message, final int an_code) {
      super(as_message, an_code);
    }
  }

  /**
   * Group for chip card conditions; the twelve card types from CardDumb through
   * CardApplicationUnauthorized extend it. The balance, limit and contactless types extend the
   * root instead, so a catch of this group does not cover them.
   */
  public static class VeSPinpadCompartilhadoChipCardUserError extends VeSPinpadCompartilhadoException {

    /**
     * These constructors are private. Only classes nested in VeSPinpadCompartilhado can extend
     * this type, and code elsewhere cannot create the group type itself, only one of its
     * subclasses.
     */
    private VeSPinpadCompartilhadoChipCardUserError(final String as_message) {
      super(as_message);
    }

    private VeSPinpadCompartilhadoChipCardUserError(final Throwable ao_cause) {
      super(ao_cause);
    }

    private VeSPinpadCompartilhadoChipCardUserError(final String as_message, final Throwable ao_cause) {
      super(as_message, ao_cause);
    }
  }

  /**
   * Group for communication failures; the underflow and CRC types extend it. Its constructors are
   * public, unlike the chip card group's, so code can also throw the group type itself with a
   * message or a wrapped cause.
   */
  public static class VeSPinpadCompartilhadoCommunicationErrorException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCommunicationErrorException(final String as_message) {
      super(as_message);
    }

    /**
     * Passes the throwable to the root's cause constructor, so an existing exception can be
     * reported under this group type.
     */
    public VeSPinpadCompartilhadoCommunicationErrorException(final Throwable ao_throwable) {
      super(ao_throwable);
    }
  }
  
  /**
   * Extends the root directly, as the three SAM types below also do. None of these belongs to
   * either group, and each takes only a message.
   */
  public static class VeSPinpadCompartilhadoCriptographValidateException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCriptographValidateException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoSamErrorException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoSamErrorException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoNoSamException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoNoSamException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoSamInvalidException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoSamInvalidException(final String as_message) {
      super(as_message);
    }
  }

  /**
   * First member of the chip card group. Each member takes only a message and can reach the
   * group's private constructor because it is nested in the same outer class.
   */
  public static class VeSPinpadCompartilhadoCardDumbException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardDumbException(final String as_message) {
      super(as_message);
    }
  }

  public static class VeSPinpadCompartilhadoCardErrorException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardErrorException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardInvalidException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardInvalidException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardBlockedException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardBlockedException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardUnauthorizedException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardUnauthorizedException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardExpiredException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardExpiredException(final String as_message) {
      super(as_message);
    }
  }

  public static class VeSPinpadCompartilhadoCardStructureErrorException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardStructureErrorException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardInvalidatedException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardInvalidatedException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardProblemException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardProblemException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardDataInvalidException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardDataInvalidException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardApplicationUnavailableException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardApplicationUnavailableException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardApplicationUnauthorizedException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardApplicationUnauthorizedException(final String as_message) {
      super(as_message);
    }
  }
  
  /**
   * The balance and limit types sit outside the chip card group despite their Card prefix. Code
   * that handles card user errors by catching VeSPinpadCompartilhadoChipCardUserError will not see
   * them.
   */
  public static class VeSPinpadCompartilhadoCardNoBalanceException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardNoBalanceException(final String as_message) {
      super(as_message);
    }
  }

  public static class VeSPinpadCompartilhadoCardLimitExceededException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardLimitExceededException(final String as_message) {
      super(as_message);
    }
  }
  
  /**
   * Takes only a message. Below the root no type has a code constructor, so any numeric code must
   * be written into the message text.
   */
  public static class VeSPinpadCompartilhadoUnknowErrorCodeException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoUnknowErrorCodeException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardNotEffectException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardNotEffectException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoVisaCashInvalidCurrencyException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoVisaCashInvalidCurrencyException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoErrorFallBackException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoErrorFallBackException(final String as_message) {
      super(as_message);
    }
  }

  /**
   * The contactless types, from here through the device verification type, all extend the root
   * directly. They parallel the contact card types but are not in the chip card group, so catch
   * each one or catch the root.
   */
  public static class VeSPinpadCompartilhadoCardContactlessCardNotSuportedException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardContactlessCardNotSuportedException(final String as_message) {
      super(as_message);
    }
  }

  public static class VeSPinpadCompartilhadoCardContactlessMultipleException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardContactlessMultipleException(final String as_message) {
      super(as_message);
    }
  }

  public static class VeSPinpadCompartilhadoCardContactlessCommunicationErrorException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardContactlessCommunicationErrorException(final String as_message) {
      super(as_message);
    }
  }

  public static class VeSPinpadCompartilhadoCardContactlessInvalidateException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardContactlessInvalidateException(final String as_message) {
      super(as_message);
    }
  }

  public static class VeSPinpadCompartilhadoCardContactlessProblemException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardContactlessProblemException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardContactlessApplicationUnavailableException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardContactlessApplicationUnavailableException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardContactlessApplicationUnauthorizedException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardContactlessApplicationUnauthorizedException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardContactlessInterfaceChangeException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardContactlessInterfaceChangeException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardContactlessDeviceVerificationException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardContactlessDeviceVerificationException(final String as_message) {
      super(as_message);
    }
  }
  
  /**
   * Also a direct child of the root, outside both groups.
   */
  public static class VeSPinpadCompartilhadoIssuerPriorityException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoIssuerPriorityException(final String as_message) {
      super(as_message);
    }
  }
  
  /**
   * Final, so it cannot have subtypes. As a communication error, both a
   * VeSPinpadCompartilhadoCommunicationErrorException clause and a root clause catch it.
   */
  public static final class VeSPinpadCompartilhadoUnderflowErrorException extends VeSPinpadCompartilhadoCommunicationErrorException {
    public VeSPinpadCompartilhadoUnderflowErrorException(final String as_message) {
      super(as_message);
    }

    /**
     * Cause form: an underflow detected as another exception can be rethrown under this type.
     */
    public VeSPinpadCompartilhadoUnderflowErrorException(final Throwable ao_throwable) {
      super(ao_throwable);
    }
  }

  /**
   * Also final and in the communication group, but it has only a message constructor, so it cannot
   * wrap a cause.
   */
  public static final class VeSPinpadCompartilhadoCrcErrorException extends VeSPinpadCompartilhadoCommunicationErrorException {
    public VeSPinpadCompartilhadoCrcErrorException(final String as_message) {
      super(as_message);
    }
  }

  /**
   * Final and a direct child of the root, so neither group clause catches it.
   */
  public static final class VeSPinpadCompartilhadoSecurityException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoSecurityException(final String as_message) {
      super(as_message);
    }
  }
}
