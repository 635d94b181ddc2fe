/*
 * Runs an embedded HTTP server that answers UPnP traffic for the device: GET requests for device
 * descriptors, service descriptors and icons, POST SOAP control actions, SUBSCRIBE and UNSUBSCRIBE
 * for event subscriptions on local services, and NOTIFY event messages arriving at callbacks of
 * remote subscriptions. RequestHandler.serve filters each request by base path and the device's
 * running state, reads the body into an HttpRequest, dispatches on method and URI suffix to one
 * handler, and copies that handler's HttpResponse into the server's response. Handlers report HTTP
 * errors by throwing StatusException, and a null handler result leaves the default NOT_IMPLEMENTED
 * status. Resources, subscription tables, parsers and outgoing sends all go through the device's
 * shared upnpService.
 */
package app.upnp.gena;

import android.text.TextUtils;

import org.evdelix.control.HttpServer;
import app.upnp.UpnpHeader;
import app.upnp.UpnpHeader.CallbackHeader;
import app.upnp.UpnpHeader.ContentTypeHeader;
import app.upnp.UpnpHeader.EventSequenceHeader;
import app.upnp.UpnpHeader.ExtHeader;
import app.upnp.UpnpHeader.NotificationSubtypeHeader;
import app.upnp.UpnpHeader.NotificationTypeHeader;
import app.upnp.UpnpHeader.ServerHeader;
import app.upnp.UpnpHeader.SoapActionHeader;
import app.upnp.UpnpHeader.SubscriptionIdHeader;
import app.upnp.UpnpHeader.TimeoutHeader;
import org.evdelix.control.UpnpService;
import app.upnp.UpnpUtil;
import app.upnp.UpnpUtil.ActionException;
import app.upnp.UpnpUtil.DescriptorBindingException;
import app.upnp.UpnpUtil.UnsupportedDataException;
import app.upnp.binding.xml.ServiceDescriptorWriter;
import app.upnp.model.action.ActionArgumentValue;
import app.upnp.model.action.ActionInvocation;
import app.upnp.model.gena.LocalGenaSubscription;
import app.upnp.model.gena.RemoteGenaSubscription;
import app.upnp.model.message.HttpHeaders;
import app.upnp.model.message.HttpRequest;
import app.upnp.model.message.HttpResponse;
import app.upnp.model.message.UpnpRequest;
import app.upnp.model.message.UpnpResponse;
import app.upnp.model.meta.Action;
import app.upnp.model.meta.Icon;
import app.upnp.model.meta.LocalDevice;
import app.upnp.model.meta.LocalService;
import app.upnp.model.meta.RemoteDevice;
import app.upnp.model.meta.Service;
import app.upnp.model.resource.Resource;
import app.upnp.model.state.StateVariableValue;
import app.upnp.model.types.ErrorCode;
import app.upnp.model.types.SoapActionType;
import app.upnp.server.DeviceServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Owns one RequestHandler; the constructor binds it, start begins serving, and stop closes it.
 */
public final class GenaServer {

    private final DeviceServer device;
    private final HttpServer server;
    /**
     * The handler is built with port argument 0, so this holds whatever listening port the server
     * reports once it has been created.
     */
    public  final int port;
    /**
     * Router base path; serve rejects any request URI that does not start with it.
     */
    private final String path;

    public GenaServer(DeviceServer device) {
        this.device = device;

        // Any failure here, including the IOException from the handler constructor, is rethrown as
        // a RuntimeException, so the final fields are either all assigned or the object is never
        // returned.
        try {
            server = new RequestHandler();
            port = server.getListeningPort();
            path = device.upnpService.router.basePath;
        } catch (Exception e) {
            throw new RuntimeException("Could not initialize " + GenaServer.class.getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Delegates to the handler; requests are only answered after this call and while
     * device.isRunning() is true.
     */
    public void start() {
        server.startServer();
    }

    /**
     * An IOException from closing is printed and swallowed, so stop never throws it to the caller.
     */
    public synchronized void stop() {
        try {
            server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class RequestHandler extends HttpServer {
        /**
         * Taken from the outer device when the handler is created and used for every resource
         * lookup, subscription table, parser and outgoing send.
         */
        final UpnpService registry = device.upnpService;
        RequestHandler()throws IOException {
            super(0);
        }

        /**
         * Requires a HOST header, else 412. Returns null when the URI maps to no resource or to a
         * resource of another kind, which leaves serve's default status. The device descriptor
         * gets the default content type, the service descriptor gets no content type, and an icon
         * uses its own mime type; every successful response gets a SERVER header.
         */
        private HttpResponse getDescription(URI uri, HttpHeaders headers)
            throws StatusException
        {
            if (headers.getFirstHeader(UpnpHeader.Type.HOST) == null) {
                throw new StatusException(UpnpResponse.Status.PRECONDITION_FAILED);
            }
            Resource m = registry.httpServer.findResource(uri);
            HttpResponse httpResponse = null;
            if (m == null) {
                return null;
            }
            try {
                if (m instanceof LocalDevice.DescriptorResource) {
                    LocalDevice localDevice = (LocalDevice) m.model;
                    String descriptorXml = registry.parser.generateDescriptor(localDevice, registry.router);
                    httpResponse = new HttpResponse();
                    httpResponse.headers.add(UpnpHeader.Type.CONTENT_TYPE, new ContentTypeHeader(ContentTypeHeader.DEFAULT_CONTENT_TYPE));
                    httpResponse.setBody(descriptorXml);
                } else if (m instanceof LocalDevice.ServiceDescriptorResource) {
                    String descriptorXml = ServiceDescriptorWriter.write((LocalService) m.model);
                    httpResponse = new HttpResponse();
                    httpResponse.setBody(descriptorXml);
                } else if (m instanceof LocalDevice.IconResource) {
                    Icon image = (Icon) m.model;
                    httpResponse = new HttpResponse();
                    httpResponse.headers.add(UpnpHeader.Type.CONTENT_TYPE, new ContentTypeHeader(image.mimeType));
                    httpResponse.setBinaryBody(image.data);
                } else {
                    return null;
                }
            } catch (DescriptorBindingException e) {
                throw new StatusException(UpnpResponse.Status.INTERNAL_SERVER_ERROR);
            }
            httpResponse.headers.add(UpnpHeader.Type.SERVER, new ServerHeader());
            return httpResponse;
        }

        /**
         * Chooses between renewal and a new subscription by whether a SID header is present. For
         * example SID with NT or CALLBACK gives 400, SID alone renews, no SID but NT plus a
         * non-empty CALLBACK list subscribes, and anything else, such as NT without a callback,
         * gives 412. timeoutSeconds stays -1 when no TIMEOUT header is sent and is passed on
         * unchanged.
         */
        private HttpResponse subscribe(URI uri, HttpHeaders headers)
            throws StatusException
        {
            Resource m = null;
            // Only event-subscription resources match; any other URI returns null and keeps the
            // default status.
            m = registry.httpServer.getResource(LocalDevice.EventSubscriptionResource.class, uri);
            if (m == null) {
                return null;
            }
            
            SubscriptionIdHeader sidHeader = null;
            sidHeader = headers.getHeader(UpnpHeader.Type.SID, SubscriptionIdHeader.class);
            
            boolean hasNotificationType = headers.getFirstHeader(UpnpHeader.Type.NT) != null;

            CallbackHeader callbackHeader = null;
            List<URL> list = null;
            callbackHeader = headers.getHeader(UpnpHeader.Type.CALLBACK, CallbackHeader.class);
            if (callbackHeader != null) {
                // The callback header's value is cast to a URL list without a check.
                list = (List<URL>) callbackHeader.getValue();
            }
            TimeoutHeader timeoutHeader = null;
            int timeoutSeconds = -1;
            timeoutHeader = headers.getHeader(UpnpHeader.Type.TIMEOUT, TimeoutHeader.class);
            if (timeoutHeader != null) {
                timeoutSeconds = (Integer) timeoutHeader.getValue();
            }
            Service service = (Service) m.model;
            if (sidHeader != null) {
                if (hasNotificationType || list != null) {
                    throw new StatusException(UpnpResponse.Status.BAD_REQUEST);
                }
                // Renewal must not carry NT or CALLBACK, which is why both are rejected just
                // above.
                return this.renewSubscription(service, (String) sidHeader.getValue(), timeoutSeconds);
            } else if (hasNotificationType && list != null && !list.isEmpty()) {
                return this.subscribeCallbacks(service, timeoutSeconds, list);
            } else {
                throw new StatusException(UpnpResponse.Status.PRECONDITION_FAILED);
            }
        }

        /**
         * Accepts only a bare SID: SID together with NT or CALLBACK gives 400, and a missing or
         * unknown SID gives 412. end() runs only when removeLocalSubscription reports true, and an
         * empty HttpResponse is returned either way once the subscription was found.
         */
        private HttpResponse unsubscribe(URI uri, HttpHeaders headers, HttpRequest httpRequest)
            throws StatusException
        {
            Resource m = null;
            m = registry.httpServer.getResource(LocalDevice.EventSubscriptionResource.class, uri);
            if (m == null) {
                // We didn't find service at the specified request path
                return null;
            }
            LocalGenaSubscription subscription = null;
            SubscriptionIdHeader sidHeader = null;
            sidHeader = headers.getHeader(UpnpHeader.Type.SID, SubscriptionIdHeader.class);
            boolean hasNotificationType = headers.getFirstHeader(UpnpHeader.Type.NT) != null;
            boolean hasCallback = headers.getFirstHeader(UpnpHeader.Type.CALLBACK) != null;
            if (sidHeader != null && (hasNotificationType || hasCallback)) {
                throw new StatusException(UpnpResponse.Status.BAD_REQUEST);
            } else {
                if (sidHeader != null) {
                    subscription = (LocalGenaSubscription) registry.httpServer.getLocalSubscription((String) sidHeader.getValue());
                }
            }
            if (subscription == null) {
                throw new StatusException(UpnpResponse.Status.PRECONDITION_FAILED);
            } else {
                if (registry.httpServer.removeLocalSubscription(subscription)) {
                    subscription.end();
                }
                return new HttpResponse();
            }
        }

        /**
         * Builds an anonymous LocalGenaSubscription for the given callbacks; any exception from
         * its construction becomes a 500.
         */
        private HttpResponse subscribeCallbacks(Service service, int timeoutSeconds, List<URL> list) throws StatusException {
            try {
                // established and failed do nothing here; every eventReceived call starts a new
                // EventSender thread, so notifications for one subscription are sent on separate
                // threads while their sequence numbers are still assigned in call order by the
                // sender constructor.
                new LocalGenaSubscription(this.registry, (LocalService) service, timeoutSeconds, list) {

                    @Override
                    protected void established() {}

                    @Override
                    protected void failed(UpnpResponse responseStatus, Exception exception, String message) {}

                    @Override
                    protected void eventReceived() {
                        new EventSender(RequestHandler.this.registry, this).start();
                    }
                };
            }
            catch (Exception e) {
                throw new StatusException(UpnpResponse.Status.INTERNAL_SERVER_ERROR);
            }
            // No response is built for a new callback subscription
            throw null;
        }

        /**
         * Looks the subscription up by SID, applies the requested duration, and stores it back; an
         * unknown SID or a failed update both give 412. On success the reply carries the SID and
         * the resulting timeout.
         */
        private HttpResponse renewSubscription(Service service, String sid, int timeoutSeconds)
            throws StatusException
        {
            LocalGenaSubscription subscription = (LocalGenaSubscription) registry.httpServer.getLocalSubscription(sid);
            if (subscription == null) {
                throw new StatusException(UpnpResponse.Status.PRECONDITION_FAILED); 
            }
            // The duration is set before the update call so the stored subscription carries the
            // new value; with no TIMEOUT header this is -1.
            subscription.setDurationSeconds(timeoutSeconds);
            if (!registry.httpServer.updateLocalSubscription(subscription)) {
                throw new StatusException(UpnpResponse.Status.PRECONDITION_FAILED);
            } else {
                return new SubscribeResponse(subscription);
            }
        }

        /**
         * Checks run in a fixed order: no callback resource gives 404, no SID gives 412, a missing
         * NT or an NTS other than upnp:propchange gives 400, no SEQ gives 412. The body is parsed
         * before the active subscription is looked up, so a malformed body is reported even for an
         * unknown SID.
         */
        private HttpResponse handleEventNotify(HttpRequest httpRequest, URI uri, HttpHeaders headers)
            throws StatusException
        {
            Resource m = this.registry.httpServer.getResource(RemoteDevice.EventCallbackResource.class, uri);
            if (m == null) {
                throw new StatusException(UpnpResponse.Status.NOT_FOUND);
            } else {
                SubscriptionIdHeader sidHeader = headers.getHeader(UpnpHeader.Type.SID, SubscriptionIdHeader.class);
                if (sidHeader == null) {
                    throw new StatusException(UpnpResponse.Status.PRECONDITION_FAILED);
                }
                String sid = (String) sidHeader.getValue();
                NotificationTypeHeader ntHeader = headers.getHeader(UpnpHeader.Type.NT, NotificationTypeHeader.class);
                NotificationSubtypeHeader ntsHeader = headers.getHeader(UpnpHeader.Type.NTS, NotificationSubtypeHeader.class);
                if (ntHeader == null || ntHeader.getValue() == null || ntsHeader == null || !((String) ntsHeader.getValue()).equals("upnp:propchange")) {
                    throw new StatusException(UpnpResponse.Status.BAD_REQUEST);
                }
                EventSequenceHeader seq = headers.getHeader(UpnpHeader.Type.SEQ, EventSequenceHeader.class);
                if (seq == null) {
                    throw new StatusException(UpnpResponse.Status.PRECONDITION_FAILED);
                }
                // The SEQ header value is unboxed as an Integer.
                int seqNumber = (Integer) seq.getValue();
                List<StateVariableValue> stateVariableStatuses;
                try {
                    stateVariableStatuses = this.registry.registry.parseEvent((Service) m.model, httpRequest);
                }
                catch (UnsupportedDataException e) {
                    RemoteGenaSubscription subscription = (RemoteGenaSubscription) this.registry.httpServer.getPendingRemoteSubscription(sid);
                    if (subscription != null) {
                        subscription.invalidMessage(e);
                    }
                    throw new StatusException(UpnpResponse.Status.INTERNAL_SERVER_ERROR);
                }
                // An active subscription must exist for the SID at this point, otherwise 412 and
                // the parsed values are dropped.
                RemoteGenaSubscription subscription = (RemoteGenaSubscription) this.registry.httpServer.getRemoteSubscription(sid);
                if (subscription == null) {
                    throw new StatusException(UpnpResponse.Status.PRECONDITION_FAILED);
                }
                
                // The sequence number and parsed values are handed over together so the
                // subscription can relate the update to its SEQ.
                subscription.receive(seqNumber, stateVariableStatuses);
                
                HttpResponse httpResponse = new HttpResponse();
                // Acknowledges with a default content type and no body.
                httpResponse.headers.add(UpnpHeader.Type.CONTENT_TYPE, new ContentTypeHeader());
                return httpResponse;
            }
        }

        /**
         * A missing Content-Type is accepted but a non-XML one gives 415, and a URI that is not a
         * control resource returns null. Unknown actions, version mismatches and unreadable bodies
         * become ActionExceptions that are written as a SOAP response with status 500; a cancelled
         * invocation returns null, and a missing SOAPACTION header leaves as a StatusException 500
         * because no catch below handles it.
         */
        private HttpResponse handleAction(HttpRequest httpRequest, URI uri, HttpHeaders headers)
            throws StatusException
        {
            Resource m = null;
            ContentTypeHeader contentType = null;
            contentType = headers.getHeader(UpnpHeader.Type.CONTENT_TYPE, ContentTypeHeader.class);
            if (contentType != null && !contentType.isXml()) {
                throw new StatusException(UpnpResponse.Status.UNSUPPORTED_MEDIA_TYPE);
            } else {
                m = registry.httpServer.getResource(LocalDevice.ControlResource.class, uri);
                if (m == null) {
                    return null;
                }
            }
            Action action = null;
            ActionInvocation actionInvocation = null;
            ActionResponse actionResponse = null;
            try {
                LocalService service = (LocalService) m.model;
                HttpHeaders headers2 = headers;
                SoapActionHeader actionHeader = headers2.getHeader(UpnpHeader.Type.SOAPACTION, SoapActionHeader.class);
                if (actionHeader == null) {
                    throw new StatusException(UpnpResponse.Status.INTERNAL_SERVER_ERROR);
                }
                SoapActionType soapAction = (SoapActionType) actionHeader.getValue();
                Action requestedAction = service.getAction(soapAction.actionName);
                if (requestedAction == null) {
                    throw new ActionException(ErrorCode.INVALID_ACTION, "Service doesn't implement action: " + soapAction.actionName);
                }
                // QueryStateVariable skips the service-version check; every other action must name
                // a service type this service implements.
                if (!"QueryStateVariable".equals(soapAction.actionName) && !service.serviceType.implementsVersion(soapAction.getServiceType())) {
                    throw new ActionException(ErrorCode.INVALID_ACTION, "Service doesn't support the requested service version");
                }
                // The body is trimmed first, so a whitespace-only body counts as empty and goes to
                // the UnsupportedDataException branch.
                String body = httpRequest.getBodyString().trim();
                if (TextUtils.isEmpty(body)) {
                    throw new UnsupportedDataException("Empty XML");
                }
                // Arguments parsed from the SOAP body are added as inputs in array order; a null
                // array adds none.
                ActionArgumentValue[] outputArgs = SoapActionProcessor.readRequestArguments(body, requestedAction);
                // The anonymous invocation hands the original request headers to whatever reads
                // them during execution.
                actionInvocation = new ActionInvocation(this.registry, requestedAction) {

                    @Override
                    protected HttpHeaders getRequestHeaders() {
                        return headers;
                    }

                    @Override
                    protected void onFinished() {}
                    
                };
                if (outputArgs != null) {
                    for (ActionArgumentValue arg : outputArgs) {
                        actionInvocation.addInput(arg);
                    }
                }
                // The failure is read right after execute returns; a null failure means success
                // and builds an OK response bound to the action.
                service.getExecutor(requestedAction).execute(actionInvocation, true);
                ActionException failure = actionInvocation.getFailure();
                if (failure == null) {
                    actionResponse = new ActionResponse(requestedAction);
                } else if (failure instanceof ActionException.Cancelled) {
                    return null;
                } else {
                    // A failure that is not a cancellation still produces a written response, with
                    // status 500 and the action attached.
                    actionResponse = new ActionResponse(UpnpResponse.Status.INTERNAL_SERVER_ERROR, requestedAction);
                }
                // action is set only on this path, so in both catch branches it stays null and the
                // response is written without an action.
                action = requestedAction;
            } catch (ActionException e) {
                // Wraps the thrown ActionException in an invocation so writeResponse can still
                // build a body from it; status is 500 and no action is attached.
                actionInvocation = new ActionInvocation(e){

                    @Override
                    protected HttpHeaders getRequestHeaders() {
                        return headers;
                    }

                    @Override
                    protected void onFinished() {}
                    
                };
                actionResponse = new ActionResponse(UpnpResponse.Status.INTERNAL_SERVER_ERROR);
            } catch (UnsupportedDataException e) {
                // Keeps an ActionException found inside the wrapper so its error code survives;
                // otherwise a new one carries only the message.
                Throwable cause = UpnpUtil.unwrap(e);
                ActionException failure = cause instanceof ActionException ? (ActionException) cause : new ActionException(e.getMessage());
                actionInvocation = new ActionInvocation(failure){

                    @Override
                    protected HttpHeaders getRequestHeaders() {
                        return headers;
                    }

                    @Override
                    protected void onFinished() {}
                    
                };
                actionResponse = new ActionResponse(UpnpResponse.Status.INTERNAL_SERVER_ERROR);
            }
            try {
                // The response body is serialized into actionResponse itself; a serialization
                // failure turns the whole reply into a 500.
                SoapActionProcessor.writeResponse(actionResponse, actionResponse.localAddress, actionInvocation, action);
                return actionResponse;
            } catch (UnsupportedDataException e) {
                throw new StatusException(UpnpResponse.Status.INTERNAL_SERVER_ERROR);
            }
        }

        /**
         * Requests outside the base path, or made while the device is not running, raise
         * FileNotFoundException, and an unrecognized HTTP method raises IOException; the status
         * starts as NOT_IMPLEMENTED and stays so when no handler produces a response.
         */
        @Override
        protected HttpServer.Response serve(String method, String uriString, long contentLength, HttpServer.Headers headers, InputStream inputStream)
            throws IOException
        {
            if (!uriString.startsWith(path) || !device.isRunning()) {
                // Doesn't belong to us
                throw new FileNotFoundException();
            }
            UpnpRequest.Method requestMethod = UpnpRequest.Method.getByHttpName(method);
            if (requestMethod.equals(UpnpRequest.Method.UNKNOWN)) {
                throw new IOException("Method not supported: " + method);
            }

            UpnpResponse.Status status = UpnpResponse.Status.NOT_IMPLEMENTED;
            HttpServer.Headers responseHeaders = new HttpServer.Headers();
            int statusCode = status.code;
            String statusMessage = status.message;
            byte[] responseEntityBytes = null;
            try {
                URI requestUri = URI.create(uriString);
                HttpRequest httpRequest = new HttpRequest(requestMethod, requestUri, headers);
                byte[] requestBytes;
                // The whole stream is read; only a non-empty body is attached, as characters when
                // the headers mark it as text and as bytes otherwise.
                if (inputStream != null) {
                    requestBytes = UpnpUtil.readBytes(inputStream);
                    if (requestBytes.length > 0) {
                        if (httpRequest.headers.isTextContent()) {
                            httpRequest.setBodyCharacters(requestBytes);
                        } else {
                            httpRequest.setBinaryBody(requestBytes);
                        }
                    }
                }
                HttpResponse httpResponse = null;
                // Each method is routed only for its URI suffix: POST needs /action, SUBSCRIBE and
                // UNSUBSCRIBE need /event, NOTIFY needs /cb; any other combination leaves
                // httpResponse null.
                switch (requestMethod) {
                    case GET:
                        httpResponse = getDescription(requestUri, httpRequest.headers);
                        break;
                    case POST:
                        if (uriString.endsWith("/action")) {
                            httpResponse = handleAction(httpRequest, requestUri, httpRequest.headers);
                        }
                        break;
                    case SUBSCRIBE:
                        if (uriString.endsWith("/event")) {
                            httpResponse = this.subscribe(requestUri, httpRequest.headers);
                        }
                        break;
                    case UNSUBSCRIBE:
                        if (uriString.endsWith("/event")) {
                            httpResponse = this.unsubscribe(requestUri, httpRequest.headers, httpRequest);
                        }
                        break;
                    case NOTIFY:
                        if (uriString.endsWith("/cb")) {
                            httpResponse = this.handleEventNotify(httpRequest, requestUri, httpRequest.headers);
                        } else {
                            // A NOTIFY URI that does not end with /cb but contains /event/cb, such
                            // as one with text after the callback segment, is handled with a new
                            // HttpRequest built from the same method, URI and headers.
                            final String eventCallbackPath = "/event/cb";
                            int cbIdx = uriString.indexOf(eventCallbackPath);
                            if (cbIdx != -1) {
                                cbIdx += eventCallbackPath.length();
                                uriString.substring(0, cbIdx);
                                HttpRequest httpRequest2 = new HttpRequest(requestMethod, requestUri, headers);
                                httpResponse = this.handleEventNotify(httpRequest2, requestUri, httpRequest2.headers);
                            }
                        }
                        break;
                    default:                        
                }

                // Copies the handler's status and passes every value of every header to the server
                // headers.
                if (httpResponse != null) {
                    UpnpResponse responseStatus = httpResponse.status;
                    statusCode = responseStatus.statusCode;
                    statusMessage = responseStatus.statusMessage;

                    for (Map.Entry<String, List<String>> stringListEntry : httpResponse.headers.entrySet()) {
                        for (String value : stringListEntry.getValue()) {
                            responseHeaders.put(stringListEntry.getKey(), value);
                        }
                    }

                    // The Date header is formatted in GMT with an English locale, so day and month
                    // names do not depend on the device's default locale.
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    responseHeaders.put("Date", simpleDateFormat.format(calendar.getTime()));

                    // Only a body of at least one byte is copied; an empty or missing body leaves
                    // responseEntityBytes null.
                    final byte[] bytes = httpResponse.hasBody() ? httpResponse.getBodyBytes() : null;
                    int length = bytes != null ? bytes.length : -1;
                    if (length > 0) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 32);
                        out.write(bytes);
                        responseEntityBytes = out.toByteArray();
                    }
                }
            } catch (StatusException e) {
                // A StatusException from any handler sets both the code and the message of the
                // reply.
                statusCode    = e.status.code;
                statusMessage = e.status.message;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                // When the root cause is an interruption, no response object is returned at all;
                // any other throwable becomes a 500.
                if (UpnpUtil.unwrap(throwable) instanceof InterruptedException) {
                    return null;
                }
                statusCode = UpnpResponse.Status.INTERNAL_SERVER_ERROR.code;
            }

            final byte[] body = responseEntityBytes;
            final int code = statusCode;
            final String text = statusMessage;
            // A null body is sent as an empty string and reported with content length -1.
            return new HttpServer.Response(body == null ? "" : new ByteArrayInputStream(body)) {
                @Override
                protected int getStatus() {
                    return code;
                }

                @Override
                protected String getStatusText() {
                    return text;
                }

                @Override
                protected long getContentLength(){
                    return body == null ? -1: body.length;
                }

                @Override
                protected HttpServer.Headers getHeaders() {
                    return responseHeaders;
                }
            };
        }
    }

    /**
     * Sends one change event for a local subscription. The constructor runs in the caller's thread
     * and takes everything it needs up front: headers with the SID and the current SEQ, and a body
     * built from the subscription's current values, then increments the sequence. For example a
     * sender made at sequence 0 sends SEQ 0 and the next one sends SEQ 1.
     */
    private static class EventSender extends Thread {
        final UpnpService registry;
        final String body;
        final List<URL> callbackUrls;
        final HttpHeaders request;

        EventSender(UpnpService registry, LocalGenaSubscription subscription) {
            super("GENASubscribeSendingEvent");
            this.registry = registry;
            this.callbackUrls = subscription.callbackUrls;
            this.request = new HttpHeaders(true);
            this.request.add(UpnpHeader.Type.CONTENT_TYPE, new ContentTypeHeader());
            this.request.add(UpnpHeader.Type.NT, new NotificationTypeHeader());
            this.request.add(UpnpHeader.Type.NTS, new NotificationSubtypeHeader("upnp:propchange"));
            this.request.add(UpnpHeader.Type.SID, new SubscriptionIdHeader(subscription.getSubscriptionId()));
            this.request.add(UpnpHeader.Type.SEQ, new EventSequenceHeader(subscription.getCurrentSequence()));
            this.body = GenaEventWriter.writeBody(subscription.currentValues.values());
            subscription.incrementSequence();
        }

        @Override
        public void run() {
            // The same headers and body go to each callback URL in list order, one send per URL.
            for (URL url : this.callbackUrls) {
                HttpRequest request = new HttpRequest(UpnpRequest.Method.NOTIFY, url, this.request);
                request.setBody(this.body);
                this.registry.send(request);
            }
        }
    }

    /**
     * Reply to a renewal; TIMEOUT reports getActualDurationSeconds rather than the requested
     * value.
     */
    private static class SubscribeResponse extends HttpResponse {
        SubscribeResponse(LocalGenaSubscription subscription) {
            headers.add(UpnpHeader.Type.SERVER, new ServerHeader());
            headers.add(UpnpHeader.Type.SID, new SubscriptionIdHeader(subscription.getSubscriptionId()));
            headers.add(UpnpHeader.Type.TIMEOUT, new TimeoutHeader(subscription.getActualDurationSeconds()));
        }
    }

    /**
     * SOAP action reply carrying UTF-8 XML content type, SERVER and EXT headers.
     */
    private static class ActionResponse extends HttpResponse {
        final String localAddress;

        ActionResponse(UpnpResponse.Status status) {
            this(status, null);
        }

        ActionResponse(UpnpResponse.Status status, Action action) {
            super(new UpnpResponse(status));

            // Holds the action's service type as a string, or null when no action is given;
            // writeResponse receives it as its second argument.
            localAddress = action != null ? action.getService().serviceType.toString() : null;
            headers.add(UpnpHeader.Type.CONTENT_TYPE, new ContentTypeHeader(ContentTypeHeader.DEFAULT_CONTENT_TYPE_UTF8));
            headers.add(UpnpHeader.Type.SERVER, new ServerHeader());
            headers.add(UpnpHeader.Type.EXT, new ExtHeader());
        }

        ActionResponse(Action action) {
            this(UpnpResponse.Status.OK, action);
        }
    }

    /**
     * Carries only a response status with no message or cause; serve converts it into the reply's
     * code and text.
     */
    private static class StatusException extends Exception {
        final UpnpResponse.Status status;

        StatusException(UpnpResponse.Status status) {
            this.status = status;
        }
    }
}
