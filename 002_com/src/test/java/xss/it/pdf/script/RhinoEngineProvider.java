/*
 * Adapts Rhino to the library's script-engine interface so tests can run scripts against
 * host-defined objects. Object definitions, methods, properties, constants and global members are
 * recorded first, and initializeEngine then builds the global HostObject, Rhino's standard objects
 * and one instance for each STATIC definition, so all defining must happen before it. Script reads
 * and writes on a HostObject are routed to the host callbacks. A callback reports failure through
 * throwError, and checked raises that error as a JS Error once the callback returns. releaseEngine
 * runs destructors on the instances it tracked, and close leaves the thread's Rhino Context.
 */
package xss.it.pdf.script;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Undefined;

import xss.it.pdf.script.spi.JsEngine;
import xss.it.pdf.script.spi.JsEngineConfig;
import xss.it.pdf.script.spi.JsEngineProvider;
import xss.it.pdf.script.spi.JsError;
import xss.it.pdf.script.spi.JsObjectType;

/**
 * Test-only: the engine a library caller hands in, here backed by Rhino (a test dependency).
 * Handles are Rhino values, except that JS null is {@link #JS_NULL} and a Java null from a host
 * callback reads as undefined. One engine lives on one thread.
 */
public final class RhinoEngineProvider implements JsEngineProvider {

    /**
     * Compared by identity only; a Java null already means undefined, so JS null needs its own
     * handle.
     */
    private static final Object JS_NULL = new Object();

    @Override
    public String name() {
        return "rhino (tests)";
    }

    @Override
    public JsEngine newEngine(JsEngineConfig config) {
        return new Engine();
    }

    /**
     * Turns a handle into a Rhino value: JS_NULL becomes null, a Java null becomes
     * Undefined.instance, and anything else, such as 3.0 or a Scriptable, passes unchanged.
     */
    private static Object toJs(Object handle) {
        return handle == JS_NULL ? null : handle == null ? Undefined.instance : handle;
    }

    /**
     * The inverse of toJs for values coming out of Rhino: null becomes JS_NULL, and NOT_FOUND,
     * which getProperty yields for an absent name, becomes undefined.
     */
    private static Object fromJs(Object value) {
        return value == null ? JS_NULL : value == Scriptable.NOT_FOUND ? Undefined.instance : value;
    }

    /**
     * Pairs the callbacks for one named property; HostObject.get calls the getter and
     * HostObject.put calls the setter.
     */
    private record Property(JsEngine.Getter getter, JsEngine.Setter setter) {}

    /**
     * One registered object type; id equals its index in Engine.definitions, which is how a defId
     * is looked up.
     */
    private static final class Definition {
        final int id;
        final String name;
        final JsObjectType type;
        final JsEngine.Constructor constructor;
        final JsEngine.Destructor destructor;
        final Map<String, JsEngine.Method> methods = new HashMap<>();
        final Map<String, Property> properties = new HashMap<>();
        final Map<String, Object> constants = new HashMap<>();
        /**
         * Set by defineObjAllProperties and consulted by HostObject before the maps above; null
         * means no interception.
         */
        JsEngine.NamedInterceptor interceptor;

        Definition(int id, String name, JsObjectType type, JsEngine.Constructor constructor, JsEngine.Destructor destructor) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.constructor = constructor;
            this.destructor = destructor;
        }
    }

    private static final class Engine implements JsEngine {
        /**
         * Context.enter binds a Context to the current thread, which is why one engine stays on
         * one thread until close calls Context.exit.
         */
        private final Context cx = Context.enter();
        private final List<Definition> definitions = new ArrayList<>();
        /**
         * Every HostObject made, the global included, so that releaseEngine can call each
         * definition's destructor.
         */
        private final List<HostObject> instances = new ArrayList<>();
        private final Map<String, Method> globalMethods = new HashMap<>();
        private final Map<String, Getter> globalConstants = new HashMap<>();
        /**
         * Stays null until initializeEngine; the new* factories and HostFunction use it as their
         * scope.
         */
        private HostObject global;
        /**
         * Set by throwError while a callback runs, then consumed and cleared by checked.
         */
        private String pendingError;

        Engine() {
            cx.setInterpretedMode(true);
            cx.setLanguageVersion(Context.VERSION_ES6);
        }

        /** Raises the error a host callback reported, once the callback has returned. */
        private Object checked(Object result) {
            // The message is cleared before throwing so the next callback does not raise it again;
            // the EcmaError thrown here reaches execute as a RhinoException.
            if (pendingError != null) {
                String message = pendingError;
                pendingError = null;
                throw ScriptRuntime.constructError("Error", message);
            }
            return toJs(result);
        }

        /**
         * Wraps one host Method as a callable JS function; its scope and prototype come from
         * global, so it works only after initializeEngine.
         */
        private final class HostFunction extends BaseFunction {
            private final Method method;

            HostFunction(Method method) {
                super(global, ScriptableObject.getFunctionPrototype(global));
                this.method = method;
            }

            @Override
            public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
                // Arguments become handles so the callback sees JS_NULL for null, and sees
                // undefined as Undefined.instance.
                Object[] handles = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    handles[i] = fromJs(args[i]);
                }
                return checked(method.call(thisObj, handles));
            }
        }

        private final class HostObject extends ScriptableObject {
            final Definition definition;
            Object binding;

            HostObject(Definition definition) {
                this.definition = definition;
            }

            @Override
            public String getClassName() {
                return definition.name;
            }

            /**
             * Lookup order is interceptor, properties, methods, constants, then ordinary slots; a
             * name defined as both a property and a method therefore reads as the property.
             */
            @Override
            public Object get(String name, Scriptable start) {
                if (definition.interceptor != null) {
                    Object value = definition.interceptor.get(this, name);
                    // NOT_INTERCEPTED lets the lookup fall through; any other value, including
                    // JS_NULL, is returned after the error check.
                    if (value != NamedInterceptor.NOT_INTERCEPTED) {
                        return checked(value);
                    }
                }
                Property property = definition.properties.get(name);
                if (property != null) {
                    return checked(property.getter().get(this));
                }
                Method method = definition.methods.get(name);
                // Only the global object also serves defineGlobalMethod names, and only when its
                // own definition has no method of that name.
                if (method == null && this == global) {
                    method = globalMethods.get(name);
                }
                if (method != null) {
                    // A fresh function object is made on every read.
                    return new HostFunction(method);
                }
                if (definition.constants.containsKey(name)) {
                    // Constants are stored as handles and involve no callback, so they need toJs
                    // but no error check.
                    return toJs(definition.constants.get(name));
                }
                if (this == global && globalConstants.containsKey(name)) {
                    return checked(globalConstants.get(name).get(this));
                }
                // Falls back to ordinary slots, such as those from initStandardObjects,
                // defineProperty and script assignments.
                return super.get(name, start);
            }

            @Override
            public void put(String name, Scriptable start, Object value) {
                // A true result from the interceptor means the write was handled; checked(null)
                // then only raises any error the callback reported.
                if (definition.interceptor != null && definition.interceptor.set(this, name, fromJs(value))) {
                    checked(null);
                    return;
                }
                Property property = definition.properties.get(name);
                if (property != null) {
                    property.setter().set(this, fromJs(value));
                    checked(null);
                    return;
                }
                // Names with no host handler become ordinary slots, so scripts can add their own
                // properties.
                super.put(name, start, value);
            }

            @Override
            public boolean has(String name, Scriptable start) {
                // Mirrors the sources get consults, so the in operator and name lookup in scripts
                // find host names.
                return (definition.interceptor != null && definition.interceptor.query(this, name))
                        || definition.properties.containsKey(name) || definition.methods.containsKey(name)
                        || definition.constants.containsKey(name)
                        || (this == global && (globalMethods.containsKey(name) || globalConstants.containsKey(name)))
                        || super.has(name, start);
            }

            @Override
            public void delete(String name) {
                // Deletion reaches the ordinary slots when there is no interceptor or when it
                // returns false.
                if (definition.interceptor == null || !definition.interceptor.delete(this, name)) {
                    super.delete(name);
                }
            }
        }

        /**
         * Before initializeEngine global is null, so the object gets no parent scope or prototype.
         * It is tracked before its constructor runs.
         */
        private HostObject instantiate(Definition definition) {
            HostObject object = new HostObject(definition);
            if (global != null) {
                object.setParentScope(global);
                object.setPrototype(ScriptableObject.getObjectPrototype(global));
            }
            instances.add(object);
            if (definition.constructor != null) {
                definition.constructor.construct(object);
            }
            return object;
        }

        @Override public Object newNull() { return JS_NULL; }
        @Override public Object newUndefined() { return Undefined.instance; }
        @Override public Object newArray() { return cx.newArray(global, 0); }
        @Override public Object newObject() { return cx.newObject(global); }
        /**
         * JS numbers are held as Double, so newNumber(5) yields 5.0.
         */
        @Override public Object newNumber(int value) { return (double) value; }
        @Override public Object newNumber(double value) { return value; }
        @Override public Object newBoolean(boolean value) { return value; }
        @Override public Object newString(String value) { return value; }
        /**
         * Builds the object through Rhino's Date constructor with the millisecond value as its
         * single argument.
         */
        @Override public Object newDate(double millis) { return cx.newObject(global, "Date", new Object[] {millis}); }

        /**
         * A Java null counts as undefined, matching toJs.
         */
        @Override public boolean isUndefined(Object value) { return value == null || Undefined.isUndefined(value); }
        @Override public boolean isNull(Object value) { return value == JS_NULL; }
        @Override public boolean isBoolean(Object value) { return value instanceof Boolean; }
        @Override public boolean isString(Object value) { return value instanceof CharSequence; }
        @Override public boolean isNumber(Object value) { return value instanceof Number; }
        @Override public boolean isInteger(Object value) {
            // 3.0 gives true and 3.5 gives false; NaN gives false because NaN never equals itself,
            // while an infinity equals its own rint and gives true.
            return value instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue());
        }
        @Override public boolean isObject(Object value) { return value instanceof Scriptable; }
        @Override public boolean isArray(Object value) { return value instanceof NativeArray; }
        @Override public boolean isDate(Object value) {
            return value instanceof Scriptable s && "Date".equals(s.getClassName());
        }
        @Override public boolean isFunction(Object value) { return value instanceof Function; }

        /**
         * Each conversion applies toJs first so JS_NULL converts as JS null, for example toInt32
         * gives 0 and toJavaString gives "null".
         */
        @Override public int toInt32(Object value) { return ScriptRuntime.toInt32(toJs(value)); }
        @Override public boolean toBoolean(Object value) { return ScriptRuntime.toBoolean(toJs(value)); }
        @Override public double toDouble(Object value) { return ScriptRuntime.toNumber(toJs(value)); }
        @Override public String toJavaString(Object value) { return ScriptRuntime.toString(toJs(value)); }
        @Override public Object toObject(Object value) { return Context.toObject(toJs(value), global); }
        /**
         * Any value that is not a NativeArray yields null rather than being converted.
         */
        @Override public Object toArray(Object value) { return value instanceof NativeArray ? value : null; }

        /**
         * Rhino's length is a long; it is narrowed to int here.
         */
        @Override public int getArrayLength(Object array) { return (int) ((NativeArray) array).getLength(); }
        @Override public Object getArrayElement(Object array, int index) {
            return fromJs(ScriptableObject.getProperty((Scriptable) array, index));
        }
        @Override public boolean putArrayElement(Object array, int index, Object value) {
            ScriptableObject.putProperty((Scriptable) array, index, toJs(value));
            return true;
        }

        @Override public List<String> getObjectPropertyNames(Object object) {
            List<String> names = new ArrayList<>();
            for (Object id : ScriptableObject.getPropertyIds((Scriptable) object)) {
                names.add(String.valueOf(id));
            }
            return names;
        }
        @Override public Object getObjectProperty(Object object, String name) {
            return object instanceof Scriptable s ? fromJs(ScriptableObject.getProperty(s, name)) : Undefined.instance;
        }
        @Override public boolean putObjectProperty(Object object, String name, Object value) {
            ScriptableObject.putProperty((Scriptable) object, name, toJs(value));
            return true;
        }
        @Override public boolean hasObjectOwnProperty(Object object, String name) {
            // On a HostObject, has also reports interceptor, property, method and constant names,
            // not only own slots.
            return ((Scriptable) object).has(name, (Scriptable) object);
        }
        @Override public boolean setObjectOwnProperty(Object scope, String name, Object value) {
            return putObjectProperty(scope, name, value);
        }
        @Override public void deleteObjectProperty(Object object, String name) {
            ScriptableObject.deleteProperty((Scriptable) object, name);
        }

        @Override public Object callFunction(Object function, Object thisObject, Object[] args) {
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = toJs(args[i]);
            }
            // A this value that is not a Scriptable, such as a handle for null or undefined, falls
            // back to global.
            Scriptable self = thisObject instanceof Scriptable s ? s : global;
            return fromJs(((Function) function).call(cx, global, self, values));
        }

        @Override public int defineObj(String name, JsObjectType type, Constructor constructor, Destructor destructor) {
            // The new definition's id is the list size before adding, which is the same index
            // returned below.
            definitions.add(new Definition(definitions.size(), name, type, constructor, destructor));
            return definitions.size() - 1;
        }
        @Override public void defineObjMethod(int defId, String name, Method method) {
            definitions.get(defId).methods.put(name, method);
        }
        @Override public void defineObjProperty(int defId, String name, Getter getter, Setter setter) {
            definitions.get(defId).properties.put(name, new Property(getter, setter));
        }
        @Override public void defineObjAllProperties(int defId, NamedInterceptor interceptor) {
            definitions.get(defId).interceptor = interceptor;
        }
        @Override public void defineObjConst(int defId, String name, Object value) {
            definitions.get(defId).constants.put(name, value);
        }
        @Override public void defineGlobalMethod(String name, Method method) { globalMethods.put(name, method); }
        @Override public void defineGlobalConst(String name, Getter getter) { globalConstants.put(name, getter); }

        /** The GLOBAL definition becomes the global object; each STATIC one a global property of its name. */
        @Override public void initializeEngine() {
            // The first GLOBAL definition is used; without one, a bare definition with id -1 and
            // no constructor or destructor stands in.
            Definition globalDefinition = definitions.stream()
                    .filter(d -> d.type == JsObjectType.GLOBAL).findFirst()
                    .orElseGet(() -> new Definition(-1, "global", JsObjectType.GLOBAL, null, null));
            global = new HostObject(globalDefinition);
            // Installs Object, Date and the other standard objects on global; instantiate relies
            // on them through getObjectPrototype(global).
            cx.initStandardObjects(global);
            instances.add(global);
            if (globalDefinition.constructor != null) {
                globalDefinition.constructor.construct(global);
            }
            for (Definition definition : definitions) {
                if (definition.type == JsObjectType.STATIC) {
                    // Each STATIC definition gets one instance; DONTENUM keeps these names out of
                    // enumeration of the global object.
                    global.defineProperty(definition.name, instantiate(definition), ScriptableObject.DONTENUM);
                }
            }
        }

        @Override public void releaseEngine() {
            // Destructors run in creation order, with the global object before the STATIC
            // instances.
            for (HostObject object : instances) {
                if (object.definition.destructor != null) {
                    object.definition.destructor.destroy(object);
                }
            }
            // Clearing means a second release does not run destructors again.
            instances.clear();
        }

        @Override public Optional<JsError> execute(String script) {
            // Drops any error left over from an earlier run.
            pendingError = null;
            try {
                cx.evaluateString(global, script, "script", 1, null);
                return Optional.empty();
            } catch (RhinoException e) {
                // Syntax errors, runtime errors and errors raised through checked all come back as
                // a JsError with Rhino's line, column and message.
                return Optional.of(new JsError(e.lineNumber(), e.columnNumber(), e.details()));
            }
        }

        @Override public Object getThisObj() { return global; }

        /**
         * Instances made here run their definition's constructor and are tracked for
         * releaseEngine.
         */
        @Override public Object newBoundObject(int defId, JsObjectType type) {
            return instantiate(definitions.get(defId));
        }
        /**
         * Values that are not host objects give -1, the same id as a default global definition.
         */
        @Override public int getObjDefnId(Object self) { return self instanceof HostObject h ? h.definition.id : -1; }
        @Override public Object getBinding(Object self) { return self instanceof HostObject h ? h.binding : null; }
        @Override public void setBinding(Object self, Object binding) {
            if (self instanceof HostObject h) {
                h.binding = binding;
            }
        }
        /**
         * Only records the message; the script sees the error when the callback returns through
         * checked.
         */
        @Override public void throwError(String message) { pendingError = message; }

        @Override public void close() {
            Context.exit();
        }
    }
}
