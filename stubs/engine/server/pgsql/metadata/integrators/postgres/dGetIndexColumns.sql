/* Stand-in template of the batch engine's home (stubs/engine): PostgreSQL catalogs. */
select distinct a.attname from pg_index i
join pg_class t on t.oid = i.indrelid join pg_namespace n on n.oid = t.relnamespace
join pg_attribute a on a.attrelid = t.oid and a.attnum = any(i.indkey)
where n.nspname = '$SCHEMA' and t.relname = '$TABLE'
order by 1
