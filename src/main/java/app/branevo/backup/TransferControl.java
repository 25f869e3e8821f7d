/*
 * Decides when a transfer must stop, from an explicit cancel flag, an external request check or an
 * elapsed-realtime deadline. When cancelled, it also cancels the query signal and any stored
 * OkHttp call, and attach cancels a call at once if a stop came first.
 */
package app.branevo.backup;

import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.Call;

final class TransferControl {
  final CancellationSignal query = new CancellationSignal();
  final BooleanSupplier requested;
  final long deadline;
  final AtomicReference<Call> call = new AtomicReference<>();
  volatile boolean canceled;

  TransferControl(BooleanSupplier requested, long deadline) {
    this.requested = requested;
    this.deadline = deadline;
  }

  TransferControl() {
    this(() -> false, Long.MAX_VALUE);
  }

  boolean stopped() {
    return canceled || requested.getAsBoolean() || SystemClock.elapsedRealtime() >= deadline;
  }

  void check() {
    if (stopped()) throw new OperationCanceledException();
  }

  void attach(Call value) {
    call.set(value);
    if (stopped()) value.cancel();
  }

  void detach(Call value) {
    // Clears only if this call is still stored, so a newer attach is kept.
    call.compareAndSet(value, null);
  }

  void cancel() {
    canceled = true;
    query.cancel();
    Call value = call.get();
    if (value != null) value.cancel();
  }
}
