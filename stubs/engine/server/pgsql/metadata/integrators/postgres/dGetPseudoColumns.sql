/* Stand-in template of the batch engine's home (stubs/engine): PostgreSQL catalogs. */
select a.attname from pg_attribute a
join pg_class t on t.oid = a.attrelid join pg_namespace n on n.oid = t.relnamespace
where n.nspname = '$SCHEMA' and t.relname = '$TABLE' and a.attnum < 0
order by a.attnum desc
