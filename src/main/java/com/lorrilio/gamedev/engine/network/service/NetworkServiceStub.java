/*
 * Ties a NetworkService interface to packet-based remote calls, in a serving role and a calling
 * role. Every constructor first runs init, which checks the interface's annotations and method
 * signatures, fills the method-id map and computes the service id that both peers must agree on.
 * On the serving side, syncService answers a peer's sync packet with a random method seed, and
 * executeService turns each incoming RMI packet back into a call on the local implementation and
 * replies. On the calling side, the third constructor syncs with the peer, then builds a proxy
 * whose calls go through requestService, which offsets each method id by the seed.
 */
package com.lorrilio.gamedev.engine.network.service;

import com.lorrilio.gamedev.engine.BaseClient;
import com.lorrilio.gamedev.engine.network.NetworkConfig;
import com.lorrilio.gamedev.engine.network.PacketManager;
import com.lorrilio.gamedev.engine.network.UnexpectedException;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketDone;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketRMI;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketRMIResponse;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketRMISync;
import com.lorrilio.gamedev.engine.network.packet.NetworkPacketRMISyncAck;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class NetworkServiceStub {

    private BaseClient client;
    private NetworkService service;
    private Map<Integer, ServiceMethod> mapServiceMethod;

    private long serviceId;
    private int version;
    private int minVersion;
    private int timeOut;
    private byte compressionType;

    /**
     * Calling-side state set only by the syncing constructor: serviceNum goes into every request
     * packet, methodSeed offsets method ids and remoteVersion is the peer's version. On the
     * serving side all three stay zero.
     */
    private byte serviceNum;
    private short methodSeed;
    private int remoteVersion;

    /**
     * Serving-side constructor: takes the first interface directly declared by the
     * implementation's class that extends NetworkService, so interfaces reached only through a
     * superclass are not seen. If that interface is NetworkService itself, init fails with the
     * no-method error.
     */
    public NetworkServiceStub(BaseClient client, NetworkService service) {
        this.client = client;
        this.service = service;
        Class serviceClass = null;

        for (Class interfaceClass : service.getClass().getInterfaces()) {
            if (NetworkService.class.isAssignableFrom(interfaceClass)) {
                serviceClass = interfaceClass;
                break;
            }
        }

        if (serviceClass == null) {
            throw new RuntimeException(
                    "Service interface implementation must extends NetworkService.");
        }

        init(serviceClass);
    }

    /**
     * Serving-side constructor with the interface passed in, which lets a class declaring several,
     * or inheriting one, pick it; the implementation must be an instance of that interface.
     */
    public NetworkServiceStub(BaseClient client, NetworkService service,
            Class<? extends NetworkService> serviceClass) {
        this.client = client;
        this.service = service;

        if (!serviceClass.isAssignableFrom(service.getClass())) {
            throw new RuntimeException("NetworkService implementation and NetworkService class is not match.");
        }

        init(serviceClass);
    }

    public NetworkServiceStub(BaseClient client, byte serviceNum,
            Class<? extends NetworkService> serviceClass) throws IOException {
        init(serviceClass);

        NetworkPacketRMISync packetSync = new NetworkPacketRMISync();
        packetSync.serviceId = serviceId;
        packetSync.serviceNum = serviceNum;
        packetSync.serviceVersion = version;

        NetworkPacketRMISyncAck packetSyncAck = (NetworkPacketRMISyncAck) client.sendPacketWaitForResponse(packetSync);

        methodSeed = packetSyncAck.methodSeed;
        remoteVersion = packetSyncAck.serviceVersion;

        if (remoteVersion < minVersion) {
            throw new InvalidVersionException(serviceClass.getCanonicalName() + " local @MinVersion (" + minVersion + ") is greater than remote @Version (" + remoteVersion + ")").getInstance();
        }

        this.serviceNum = serviceNum;
        this.client = client;
        // The proxy is built only after a successful sync, and getService hands it to callers.
        this.service = createServiceProxy(serviceClass);
    }

    /**
     * Each proxy call is matched to its ServiceMethod and forwarded to requestService, whose
     * result becomes the call's return value.
     */
    private NetworkService createServiceProxy(Class serviceClass) {
        return (NetworkService) Proxy.newProxyInstance(
                serviceClass.getClassLoader(),
                new Class[] {serviceClass},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args)
                            throws Throwable {

                        // toString, hashCode and equals are not remote calls: they answer for the proxy itself
                        if (method.getDeclaringClass() == Object.class) {
                            // equals compares proxy identity; hashCode and toString run on this
                            // anonymous handler object, not on the proxy.
                            return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
                        }

                        if (!NetworkConfig.SERVICE_AS_JAVA_RMI) {
                            // skip first parameter - BaseClient
                            int argsLen = args.length - 1;
                            Object[] args2 = new Object[argsLen];
                            if (argsLen > 0) {
                                System.arraycopy(args, 1, args2, 0, argsLen);
                            }
                            args = args2;
                        }

                        // Linear scan over all methods, with the cached hash as a cheap filter
                        // before Method.equals; any method not found ends in UnexpectedException.
                        int methodHash = method.hashCode();
                        for (ServiceMethod serviceMethod : mapServiceMethod.values()) {
                            if (methodHash == serviceMethod.hashCode &&
                                    method.equals(serviceMethod.method)) {
                                return requestService(serviceMethod, args);
                            }
                        }

                        throw new UnexpectedException("Network service method signature is changed: " + method);
                    }
                });
    }

    private void init(Class<? extends NetworkService> serviceClass) {
        mapServiceMethod = new HashMap<Integer, ServiceMethod>();

        String className = serviceClass.getCanonicalName();
        Id idAnnotation = serviceClass.getAnnotation(Id.class);
        Version versionAnnotation = serviceClass.getAnnotation(Version.class);
        MinVersion minVersionAnnotation = serviceClass.getAnnotation(MinVersion.class);
        TimeOut timeOutAnnotation = serviceClass.getAnnotation(TimeOut.class);

        if (versionAnnotation != null || minVersionAnnotation != null) {
            if (idAnnotation == null) {
                throw new RuntimeException(className + " must have @Id annotation if @Version / @MinVersion annotation is present");
            }

            if (versionAnnotation != null) {
                version = versionAnnotation.value();
                if (version <= 0) {
                    throw new RuntimeException(className + " @Version must be greater than 0");
                }
            }

            if (minVersionAnnotation != null) {
                if (versionAnnotation == null) {
                    throw new RuntimeException(className + " interface must have @Version annotation if @MinVersion annotation is present");
                }

                minVersion = minVersionAnnotation.value();
                if (minVersion <= 0) {
                    throw new RuntimeException(className + " @MinVersion must be greater than 0");
                }
                if (minVersion > version) {
                    throw new RuntimeException(className + " @Version must be greater than or equal to @MinVersion");
                }
            }
        }

        if (timeOutAnnotation != null) {
            timeOut = timeOutAnnotation.value();
            if (timeOut <= 0) {
                throw new RuntimeException(className + " @TimeOut must be greater than 0");
            }
        }

        // service is null only in the calling-side constructor, so that side reads request
        // compression and the serving side reads response compression.
        if (service == null) {
            CompressionType compressionAnnotation = serviceClass.getAnnotation(CompressionType.class);
            compressionType = compressionAnnotation != null ? compressionAnnotation.value() : 0;
        } else {
            CompressionTypeResponse compressionAnnotation = serviceClass.getAnnotation(CompressionTypeResponse.class);
            compressionType = compressionAnnotation != null ? compressionAnnotation.value() : 0;
        }

        // Example: with a class name hash of 100 and one method whose name, return type, parameter
        // and exception names hash to 1, 2, 3 and 4, serviceId ends at 110. The sum ignores order,
        // but renaming any method, type or exception changes it.
        serviceId = className.hashCode();

        Method[] methods = serviceClass.getMethods();

        // Without @Id, method ids are positions in this array, and Class.getMethods returns
        // methods in no fixed order, so sorting by name and then by parameter type names gives
        // stable ids. Example: a(BaseClient, int) and b(BaseClient) get ids 0 and 1.
        if (idAnnotation == null) {
            Arrays.sort(methods, new Comparator<Method>() {

                public int compare(Method m1, Method m2) {
                    int compare = m1.getName().compareTo(m2.getName());
                    if (compare != 0) {
                        return compare < 0 ? -1 : 1;
                    } else {
                        String desc1 = "";
                        Class[] paramTypes1 = m1.getParameterTypes();
                        for (int i = 0; i < paramTypes1.length; i++) {
                            if (i > 0) {
                                desc1 += ", ";
                            }

                            desc1 += paramTypes1[i].getName();
                        }

                        String desc2 = "";
                        Class[] paramTypes2 = m2.getParameterTypes();
                        for (int i = 0; i < paramTypes2.length; i++) {
                            if (i > 0) {
                                desc2 += ", ";
                            }

                            desc2 += paramTypes2[i].getName();
                        }

                        // Never returns 0: methods with identical parameter lists compare as
                        // greater, whichever order they are passed in.
                        return desc1.compareTo(desc2) < 0 ? -1 : 1;
                    }
                }
            });
        }

        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            String methodName = method.getName();

            // getMethods also returns methods inherited from superinterfaces, so their names and
            // types add to serviceId as well.
            serviceId += methodName.hashCode();

            Class<?> returnType = method.getReturnType();
            if (Pipe.class == returnType) {
                throw new RuntimeException(Pipe.class.getCanonicalName() + " can not be as return type of NetworkService method: " + className + "." + methodName + "()");
            }

            String returnTypeName = returnType.getCanonicalName();
            serviceId += returnTypeName.hashCode();

            String methodDesc = returnTypeName + " " + methodName + "(";
            Class<?>[] paramsTypes = method.getParameterTypes();

            // Outside Java RMI mode every method must start with a BaseClient parameter, which the
            // proxy strips before sending and executeService refills with the sender's client.
            if (!NetworkConfig.SERVICE_AS_JAVA_RMI && paramsTypes.length == 0) {
                throw new RuntimeException("NetworkService method: " + className + "." + methodName + "() first parameter must be " + BaseClient.class.getCanonicalName());
            }

            // pipeIdx counts positions in the full parameter list, BaseClient included; a second
            // Pipe parameter throws.
            int pipeIdx = -1;
            for (int p = 0; p < paramsTypes.length; p++) {
                if (p == 0) {
                    if (!NetworkConfig.SERVICE_AS_JAVA_RMI && !paramsTypes[p].equals(BaseClient.class)) {
                        throw new RuntimeException("NetworkService method: " + className + "." + methodName + "() first parameter must be " + BaseClient.class.getCanonicalName());
                    }
                } else {
                    methodDesc += ", ";
                }
                Class<?> pt = paramsTypes[p];
                if (Pipe.class == pt) {
                    if (pipeIdx != -1) {
                        throw new RuntimeException("NetworkService method: " + className + "." + methodName + "() parameter must be only have one " + Pipe.class.getCanonicalName());
                    }
                    pipeIdx = p;
                }
                String paramsTypeName = paramsTypes[p].getCanonicalName();
                serviceId += paramsTypeName.hashCode();

                methodDesc += paramsTypeName;
            }
            methodDesc += ")";

            Class[] exceptionTypes = method.getExceptionTypes();

            if (exceptionTypes.length == 0) {
                throw new RuntimeException("NetworkService method: " + className + "." + methodName + "() must throws " + IOException.class.getCanonicalName());
            }

            // The required exception must be declared exactly: IOException, or
            // java.rmi.RemoteException in Java RMI mode; declaring only a subclass fails the
            // check.
            boolean clientException = false;
            for (int e = 0; e < exceptionTypes.length; e++) {
                if (NetworkConfig.SERVICE_AS_JAVA_RMI) {
                    if (java.rmi.RemoteException.class.equals(exceptionTypes[e])) {
                        clientException = true;
                    }
                } else {
                    if (IOException.class.equals(exceptionTypes[e])) {
                        clientException = true;
                    }
                }
                methodDesc += (e == 0 ? " throws " : ", ") + exceptionTypes[e].getCanonicalName();
                serviceId += exceptionTypes[e].getCanonicalName().hashCode();
            }

            if (!clientException) {
                throw new RuntimeException("NetworkService method: " + className + "." + methodName + "() must throws " + (NetworkConfig.SERVICE_AS_JAVA_RMI ? java.rmi.RemoteException.class : IOException.class).getCanonicalName());
            }

            Id methodIdAnnotation = method.getAnnotation(Id.class);
            MinVersion methodMinVersionAnnotation = method.getAnnotation(MinVersion.class);
            TimeOut methodTimeOutAnnotation = method.getAnnotation(TimeOut.class);

            // @Id is all or nothing: with an interface @Id each method needs its own, without one
            // no method may carry it.
            if (idAnnotation != null && methodIdAnnotation == null) {
                throw new RuntimeException("NetworkService interface with @Id, all methods must also with @Id: " + className + "." + methodName + "()");
            }
            if (idAnnotation == null && methodIdAnnotation != null) {
                throw new RuntimeException("NetworkService interface without @Id, all methods must also without @Id: " + className + "." + methodName + "()");
            }

            if (methodMinVersionAnnotation != null && versionAnnotation == null) {
                throw new RuntimeException("NetworkService interface without @Version, all methods can not have @MinVersion: " + className + "." + methodName + "()");
            }


            // The short @Id is widened to int for the key; without @Id the sorted index is used. A
            // repeated id throws.
            Integer methodId = methodIdAnnotation != null ? (int) methodIdAnnotation.value() : i;
            if (mapServiceMethod.get(methodId) != null) {
                throw new RuntimeException("NetworkService with duplicate method @Id (" + methodId + "): " + className + "." + methodName + "()");
            }

            ServiceMethod sm = new ServiceMethod();
            sm.id = methodId;
            sm.method = method;
            sm.voidReturn = returnType == void.class;
            sm.pipeIdx = pipeIdx;

            // A method @MinVersion must lie between 1 and the interface @Version; zero means no
            // method-level check.
            if (methodMinVersionAnnotation != null) {
                sm.minVersion = methodMinVersionAnnotation.value();
                if (sm.minVersion <= 0) {
                    throw new RuntimeException("NetworkService method @MinVersion: " + className + "." + methodName + "() must be greater than 0");
                }

                if (sm.minVersion > version) {
                    throw new RuntimeException("NetworkService method @MinVersion (" + sm.minVersion + "): " + className + "." + methodName + "() must be less than or equal to @Version (" + version + ")");
                }
            }

            if (methodTimeOutAnnotation != null) {
                sm.timeOut = methodTimeOutAnnotation.value();
                if (sm.timeOut <= 0) {
                    throw new RuntimeException("NetworkService method @TimeOut: " + className + "." + methodName + "() must be greater than 0");
                }
            }

            mapServiceMethod.put(methodId, sm);
        }

        if (mapServiceMethod.size() == 0) {
            throw new RuntimeException("NetworkService " + className + " has no method");
        }

        // Second pass once every method is registered: call type defaults to WAIT_EXECUTION, the
        // Method hash is cached for the proxy lookup, and compression follows the same side rule
        // as the interface value.
        for (ServiceMethod sm : mapServiceMethod.values()) {
            CallType annotation = sm.method.getAnnotation(CallType.class);
            sm.callType = annotation != null ? annotation.value() : CallType.WAIT_EXECUTION;

            sm.hashCode = sm.method.hashCode();


            if (service == null) {
                CompressionType compressionAnnotation = sm.method.getAnnotation(CompressionType.class);
                sm.compressionType = compressionAnnotation != null ? compressionAnnotation.value() : 0;
            } else {
                CompressionTypeResponse compressionAnnotation = sm.method.getAnnotation(CompressionTypeResponse.class);
                sm.compressionType = compressionAnnotation != null ? compressionAnnotation.value() : 0;
            }
        }

        // The @Id value replaces the hash sum only after all checks, so signature validation still
        // runs when the id is set by hand.
        if (idAnnotation != null) {
            serviceId = idAnnotation.value();
        }
    }

    public ServiceInfo syncService(BaseClient client, NetworkPacketRMISync packetSync) throws IOException {
        if (packetSync.serviceId != serviceId) {
            throw new RuntimeException("NetworkService id is not match");
        }

        if (packetSync.serviceVersion < minVersion) {
            throw new InvalidVersionException("NetworkService local @Version (" + packetSync.serviceVersion + ") is less than remote @MinVersion (" + minVersion + ")").getInstance();
        }

        // A random int modulo Short.MAX_VALUE lies in -32766..32766, so the cast to short never
        // wraps.
        short methodSeed = (short) (new Random().nextInt() % Short.MAX_VALUE);

        NetworkPacketRMISyncAck packetSyncAck = new NetworkPacketRMISyncAck();
        packetSyncAck.responseFor(packetSync);
        packetSyncAck.methodSeed = methodSeed;
        packetSyncAck.serviceVersion = version;

        client.sendPacket(packetSyncAck);

        ServiceInfo info = new ServiceInfo();
        info.version = packetSync.serviceVersion;
        info.methodSeed = methodSeed;
        return info;
    }

    /**
     * Runs one incoming RMI packet on the local implementation. Void methods reply with
     * NetworkPacketDone, others with NetworkPacketRMIResponse carrying the return value; an
     * exception from the method is thrown back as RemoteException with that cause.
     */
    public void executeService(ServiceInfo info, BaseClient client, NetworkPacketRMI packet) throws IOException {
        if (info == null) {
            throw new UnexpectedException("No pulled service data found for this NetworkService");
        }
        Object[] params = null;
        if (NetworkConfig.SERVICE_AS_JAVA_RMI) {
            params = packet.params;
        } else {
            // fill first parameter with BaseClient
            int argsLen = packet.params.length;
            params = new Object[argsLen + 1];
            System.arraycopy(packet.params, 0, params, 1, argsLen);
            params[0] = client;
        }

        // Reverses the caller's seed offset with short wrap-around: with seed 32766 and id 5 the
        // caller sends (short) 32771 = -32765, and (short) (-32765 - 32766) gives 5 again.
        short methodId = (short) (packet.methodId - info.methodSeed);
        ServiceMethod serviceMethod = mapServiceMethod.get((int) methodId);
        if (serviceMethod == null) {
            throw new NoSuchObjectException("Invalid method id").getInstance();
        }

        // info.version is the peer's version, so a method with @MinVersion is refused to older
        // peers; methods without it have minVersion 0 and always pass.
        if (info.version < serviceMethod.minVersion) {
            throw new InvalidVersionException("Local method @Version (" + info.version + ") is less than remote method @MinVersion (" + serviceMethod.minVersion + ") on method: " + serviceMethod.method.getName() + "()").getInstance();
        }

        if (NetworkConfig.DEBUG) {
            System.out.println("<<< " + serviceMethod.method);
        }


        BaseClient pipeClient = null;
        try {
            // Here pipeIdx points into params that already include the client, so it needs no
            // shift; the pipe session opens before invocation and the pipe is ended after it.
            if (serviceMethod.pipeIdx != -1) {
                pipeClient = client.createPipeSession(params, serviceMethod.pipeIdx, true);
                System.out.println("executing pipe: " + pipeClient);
            }

            if (serviceMethod.voidReturn) {
                serviceMethod.method.invoke(service, params);
                System.out.println("finish executing: " + pipeClient);
                if (serviceMethod.pipeIdx != -1) {
                    ((Pipe)params[serviceMethod.pipeIdx]).endPipe();
                }
                // A request carrying PacketManager.NULL_ID gets no done packet.
                if (packet.packetId != PacketManager.NULL_ID) {
                    NetworkPacketDone packetDone = new NetworkPacketDone();
                    packetDone.responseFor(packet);

                    client.sendPacket(packetDone);
                }
            } else {
                Object response = serviceMethod.method.invoke(service, params);
                if (serviceMethod.pipeIdx != -1) {
                    ((Pipe)params[serviceMethod.pipeIdx]).endPipe();
                }

                NetworkPacketRMIResponse packetResponse = new NetworkPacketRMIResponse();
                packetResponse.responseFor(packet);
                // Method-level compression wins over the interface value; zero at both levels
                // leaves the packet unchanged.
                if (serviceMethod.compressionType != 0) {
                    packetResponse.setCompressionType(serviceMethod.compressionType);
                } else if (compressionType != 0) {
                    packetResponse.setCompressionType(compressionType);
                }
                packetResponse.response = response;

                client.sendPacket(packetResponse);
            }
        } catch (IllegalArgumentException e) {
            // Invocation errors are mapped: argument mismatch to NoSuchObjectException, access
            // failure to UnexpectedException, and each passes through getInstance before being
            // thrown.
            throw new NoSuchObjectException(e.getMessage()).getInstance();
        } catch (IllegalAccessException e) {
            throw new UnexpectedException(e.getMessage()).getInstance();
        } catch (InvocationTargetException e) {
            // return execute exception to caller
            throw new com.lorrilio.gamedev.engine.network.RemoteException(e.getCause()).getInstance();
        } finally {
            // The pipe session is disconnected even on failure; errors while disconnecting are
            // printed and not rethrown, so they cannot replace an exception already in flight.
            System.out.println("stopping client pipe network on execute: " + pipeClient);
            if (pipeClient != null) {
                try {
                    pipeClient.disconnect();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Calling-side send of one proxy call; outside Java RMI mode params arrive without the
     * BaseClient entry. Returns the response value, or null for void calls that do not wait for a
     * reply or when the wait yields no packet.
     */
    public Object requestService(ServiceMethod serviceMethod, Object[] params) throws IOException {
        // A method @MinVersion above the peer's version fails before anything is sent.
        if (serviceMethod.minVersion > 0) {
            if (serviceMethod.minVersion > remoteVersion) {
                throw new InvalidVersionException("Local method @MinVersion (" + serviceMethod.minVersion + ") is greater than remote method @Version (" + remoteVersion + ") on method: " + serviceMethod.method.getName() + "()").getInstance();
            }
        }

        NetworkPacketRMI packet = new NetworkPacketRMI();
        if (serviceMethod.compressionType != 0) {
            packet.setCompressionType(serviceMethod.compressionType);
        } else if (compressionType != 0) {
            packet.setCompressionType(compressionType);
        }

        packet.serviceNum = serviceNum;
        // The wire id is the local id plus the seed, wrapped to short; executeService subtracts
        // the seed again.
        packet.methodId = (short) (serviceMethod.id + methodSeed);
        packet.params = params;

        if (NetworkConfig.DEBUG) {
            System.out.println(">>> " + serviceMethod.method);
        }

        // Timeout precedence is method @TimeOut, then interface @TimeOut, then the default.
        // Example: no method value and an interface value of 5000 gives 5000.
        int timeout = NetworkConfig.DEFAULT_SYNC_TIMEOUT;
        if (serviceMethod.timeOut > 0) {
            timeout = serviceMethod.timeOut;
        } else if (this.timeOut > 0) {
            timeout = this.timeOut;
        }

        BaseClient pipeClient = null;
        try {
            if (serviceMethod.pipeIdx != -1) {
                int pipeIdx = serviceMethod.pipeIdx;
                // The proxy dropped the BaseClient entry from params, so the stored index, counted
                // with it, is one too high here.
                if (!NetworkConfig.SERVICE_AS_JAVA_RMI) {
                    // skip first parameter - BaseClient
                    pipeIdx--;
                }
                pipeClient = client.createPipeSession(params, pipeIdx, false);
            }

            // Methods with a return value always wait for a response, whatever their call type;
            // only void methods follow CallType.
            if (!serviceMethod.voidReturn) {
                NetworkPacketRMIResponse response = (NetworkPacketRMIResponse) client.sendPacketWaitForResponse(packet, timeout);
                return response == null ? null : response.response;
            } else {
                // IMMEDIATE sends and returns at once, WAIT_EXECUTION blocks for the peer's
                // response packet, and ACKNOWLEDGED blocks on sendPacketWaitForAck with the same
                // timeout.
                switch (serviceMethod.callType) {
                    case CallType.IMMEDIATE:
                        client.sendPacket(packet);
                        return null;
                    case CallType.WAIT_EXECUTION:
                        NetworkPacketRMIResponse response = (NetworkPacketRMIResponse) client.sendPacketWaitForResponse(packet, timeout);
                        return response == null ? null : response.response;
                    case CallType.ACKNOWLEDGED:
                        client.sendPacketWaitForAck(packet, timeout);
                        return null;
                    default:
                        throw new UnexpectedException("Invalid call type: " + serviceMethod.callType);

                }
            }
        } finally {
            System.out.println("stopping client pipe network on request " + pipeClient);
            if (pipeClient != null) {
                try {
                    pipeClient.disconnect();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    public NetworkService getService() {
        return service;
    }

    /**
     * Per-peer result of syncService on the serving side: the peer's service version and the seed
     * that its method ids are offset by.
     */
    public static class ServiceInfo {

        public int version;
        public short methodSeed;
    }

    /**
     * Per-method data built by init. pipeIdx is -1 without a Pipe parameter, zero in minVersion,
     * timeOut or compressionType means unset, and hashCode caches Method.hashCode for the proxy
     * lookup.
     */
    private static class ServiceMethod {

        public int id;
        public Method method;
        public boolean voidReturn;
        public int minVersion;
        public int timeOut;
        public int callType;
        public int hashCode;
        public int pipeIdx;
        public byte compressionType;
    }
}
