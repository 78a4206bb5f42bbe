package org.hhdbsql.core;

import java.sql.Connection;

/**
 * 替身: hhdb 驱动的连接类型. hhdb 服务器在此无法获得, 这里的连接由 org.hhdbsql.Driver 转交给 PostgreSQL.
 */
public interface BaseConnection extends Connection {
}
