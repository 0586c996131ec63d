package payment;

/**
 * The details of a payment, passed along with its outcome.
 */
public class PaymentResult {
}
