/*
 * Turns the rows of a Map-returning mapper method marked with a MapF2* annotation into one map.
 * Each call unwraps plugin proxies to reach the real result set handler, finds the mapper method
 * from the statement id through a cache and picks a Kind; F2F and F2L read columns 1 and 2
 * straight from JDBC, while F2M and F2ML key MyBatis-mapped rows by the first column. Other
 * statements proceed untouched.
 */
package cn.mirevo.teach.assistant.dao.interceptor;

import cn.mirevo.teach.assistant.dao.annotations.MapF2A;
import cn.mirevo.teach.assistant.dao.annotations.MapF2F;
import cn.mirevo.teach.assistant.dao.annotations.MapF2L;
import cn.mirevo.teach.assistant.dao.annotations.MapF2M;
import cn.mirevo.teach.assistant.dao.annotations.MapF2ML;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.springframework.stereotype.Component;

/**
 * Builds the map that a mapper method marked with a MapF2* annotation returns, key from the
 * first column: MapF2F the second column, MapF2L a list of second columns, MapF2M the row object,
 * MapF2ML a list of row objects, MapF2A whichever of these the declared value type asks for.
 */
@Component
@Intercepts(@Signature(type = ResultSetHandler.class, method = "handleResultSets", args = Statement.class))
public class MapResultInterceptor implements Interceptor {

    private enum Kind { F2F, F2L, F2M, F2ML }

    /**
     * Statement id to its annotated method; empty results are cached too, so other statements are
     * looked up only once.
     */
    private final Map<String, Optional<Method>> methods = new ConcurrentHashMap<>();

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        MetaObject handler = SystemMetaObject.forObject(invocation.getTarget());
        // Each plugin proxy holds its Plugin in h, whose target is the next layer; the loop ends
        // at the real handler.
        while (handler.hasGetter("h")) {
            handler = SystemMetaObject.forObject(handler.getValue("h.target"));
        }
        MappedStatement statement = (MappedStatement) handler.getValue("mappedStatement");
        Method method = methods.computeIfAbsent(statement.getId(), MapResultInterceptor::findMethod).orElse(null);
        if (method == null) {
            return invocation.proceed();
        }
        // For example, Map<Long, List<Long>> gives key type Long and value type List<Long>.
        Type[] types = ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments();
        Class<?> keyType = raw(types[0]);
        TypeHandlerRegistry registry = statement.getConfiguration().getTypeHandlerRegistry();
        Kind kind = kindOf(method, types[1], registry);
        // For F2L, List<Long> is read through Long's type handler.
        Class<?> valueType = kind == Kind.F2L ? raw(((ParameterizedType) types[1]).getActualTypeArguments()[0]) : raw(types[1]);
        // Keeps row order; no rows give an empty map, not null.
        Map<Object, Object> result = new LinkedHashMap<>();
        ResultSet rs = ((Statement) invocation.getArgs()[0]).getResultSet();
        if (kind == Kind.F2F || kind == Kind.F2L) {
            while (rs.next()) {
                // Read by position, so the SQL must select the key first and the value second.
                Object key = registry.getTypeHandler(keyType).getResult(rs, 1);
                put(method, kind, result, key, registry.getTypeHandler(valueType).getResult(rs, 2));
            }
            rs.close();
        } else {
            // Taken before proceed consumes the result set.
            String keyColumn = rs.getMetaData().getColumnLabel(1);
            List<?> rows = (List<?>) invocation.proceed();
            for (Object row : rows) {
                MetaObject meta = statement.getConfiguration().newMetaObject(row);
                // Map rows are keyed by the label itself; entity rows by its camel-case property,
                // for example knowledge_id to knowledgeId.
                Object key = meta.getValue(row instanceof Map ? keyColumn : meta.findProperty(keyColumn, true));
                put(method, kind, result, convert(key, keyType), row);
            }
        }
        // handleResultSets must return a list; the Map-returning mapper call takes its one
        // element.
        return new ArrayList<>(Collections.singletonList(result));
    }

    @SuppressWarnings("unchecked")
    private static void put(Method method, Kind kind, Map<Object, Object> result, Object key, Object value)
            throws SQLException {
        // Rows (7,a) and (7,b) give 7 -> [a, b]; list kinds never conflict.
        if (kind == Kind.F2L || kind == Kind.F2ML) {
            ((List<Object>) result.computeIfAbsent(key, k -> new ArrayList<>())).add(value);
            return;
        }
        MapF2F rule = method.getAnnotation(MapF2F.class);
        // Only MapF2F has repeat rules; for F2M, or MapF2A, a later row with the same key replaces
        // the earlier one.
        if (result.containsKey(key) && rule != null) {
            if (!rule.isAllowKeyRepeat()) {
                throw new SQLException("repeated key " + key + " in " + method);
            }
            // With repeats allowed, rows (1,a),(1,b) still throw unless different values are
            // allowed; otherwise the last value is kept.
            if (!rule.isAllowValueDifferentWithSameKey() && !Objects.equals(result.get(key), value)) {
                throw new SQLException("different values for key " + key + " in " + method);
            }
        }
        result.put(key, value);
    }

    private static Object convert(Object key, Class<?> keyType) {
        if (key == null || keyType.isInstance(key)) {
            return key;
        }
        if (key instanceof Number && Number.class.isAssignableFrom(keyType)) {
            Number number = (Number) key;
            // intValue keeps only the low 32 bits of a larger number; other Number key types keep
            // the value as read.
            return keyType == Long.class ? (Object) number.longValue()
                    : keyType == Integer.class ? (Object) number.intValue() : number;
        }
        // Map rows hold whatever the driver returned, so a non-number becomes text only for a
        // String key.
        return keyType == String.class ? String.valueOf(key) : key;
    }

    private static Kind kindOf(Method method, Type valueType, TypeHandlerRegistry registry) {
        if (method.isAnnotationPresent(MapF2F.class)) {
            return Kind.F2F;
        }
        if (method.isAnnotationPresent(MapF2L.class)) {
            return Kind.F2L;
        }
        if (method.isAnnotationPresent(MapF2M.class)) {
            return Kind.F2M;
        }
        if (method.isAnnotationPresent(MapF2ML.class)) {
            return Kind.F2ML;
        }
        boolean list = List.class.isAssignableFrom(raw(valueType));
        Class<?> element = list ? raw(((ParameterizedType) valueType).getActualTypeArguments()[0]) : raw(valueType);
        // a column value when MyBatis can read the type from one column, otherwise a row object (entity or Map)
        boolean simple = registry.hasTypeHandler(element);
        // Explicit annotations win above; here Map<Long, List<String>> gives F2L because String
        // has a type handler, while an entity value without one gives F2M.
        return list ? (simple ? Kind.F2L : Kind.F2ML) : (simple ? Kind.F2F : Kind.F2M);
    }

    private static Class<?> raw(Type type) {
        return (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
    }

    private static Optional<Method> findMethod(String statementId) {
        int dot = statementId.lastIndexOf('.');
        try {
            // The first public method, inherited ones included, with this name, a Map return and a
            // MapF2* annotation is taken.
            for (Method method : Class.forName(statementId.substring(0, dot)).getMethods()) {
                if (method.getName().equals(statementId.substring(dot + 1)) && Map.class.isAssignableFrom(method.getReturnType())
                        && (method.isAnnotationPresent(MapF2F.class) || method.isAnnotationPresent(MapF2L.class)
                        || method.isAnnotationPresent(MapF2M.class) || method.isAnnotationPresent(MapF2ML.class)
                        || method.isAnnotationPresent(MapF2A.class))) {
                    return Optional.of(method);
                }
            }
        } catch (ClassNotFoundException e) {
            // A prefix that is no loadable class leaves the statement unhandled.
            return Optional.empty();
        }
        return Optional.empty();
    }
}
