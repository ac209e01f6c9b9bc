package com.google.android.datatransport.runtime;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.TransportScheduleCallback;

/** Implementation of the {@link Transport} interface. */
final class h<T> implements Transport<T> {
  private final TransportContext a;
  private final String b;
  private final Encoding c;
  private final Transformer<T, byte[]> d;

  private final i e;

  h(
      TransportContext transportContext,
      String transportName,
      Encoding encoding,
      Transformer<T, byte[]> transformer,
      i scheduler) {
    this.a = transportContext;
    this.b = transportName;
    this.c = encoding;
    this.d = transformer;
    this.e = scheduler;
  }

  @Override
  public void schedule(Event<T> payload, TransportScheduleCallback callback) {
    SendRequest.Builder builder = SendRequest.a().setTransportContext(a);
    builder.b(payload);
    SendRequest.Builder namedBuilder = builder.setTransportName(b);
    namedBuilder.c(d);
    namedBuilder.a(c);
    // The fixed context, name, transformer and encoding set at construction are reused for every
    // event sent.
    e.send(namedBuilder.build(), callback);
  }

  @Override
  public void send(Event<T> payload) {
    // the schedule result is ignored
    this.schedule(payload, exception -> {});
  }
}
